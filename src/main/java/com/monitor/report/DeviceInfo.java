package com.monitor.report;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import tracking.provider.TrackingIdProvider;

public final class DeviceInfo
{
  /**
   * Process-wide singleton. The context of the first caller is the one kept, and all fields are
   * read once at creation.
   */
  private static DeviceInfo instance = null;
  private String deviceId = "";
  private String appName = "";
  private String packageName = "";
  private String userAgent = "";
  private String trackingId = "";
  private String androidId = "";
  private String networkType = "";
  private String model = "";
  private Context context = null;

  private DeviceInfo(Context paramContext)
  {
    this.context = paramContext;
    loadDeviceInfo();
  }

  protected static DeviceInfo getInstance(Context paramContext)
  {
    // Locks on the application context, so callers holding different activity contexts still share
    // one lock.
    synchronized (paramContext.getApplicationContext())
    {
      if (instance == null)
        instance = new DeviceInfo(paramContext);
      DeviceInfo localDeviceInfo = instance;
      return localDeviceInfo;
    }
  }

  private synchronized void loadDeviceInfo()
  {
    try
    {
      PackageManager localPackageManager = this.context.getPackageManager();
      if (localPackageManager != null)
      {
        PackageInfo localPackageInfo = localPackageManager.getPackageInfo(this.context.getPackageName(), 0);
        if (localPackageInfo != null)
          this.packageName = localPackageInfo.packageName;
      }
      // 128 is PackageManager.GET_META_DATA. A failure here or above is only printed, and the
      // remaining fields below are still filled.
      ApplicationInfo localApplicationInfo = localPackageManager.getApplicationInfo(this.context.getPackageName(), 128);
      if (localApplicationInfo != null)
      {
        // Prefers the localized label resource, then falls back to the plain label. The result may
        // be null if neither is set.
        if (localApplicationInfo.labelRes != 0)
          this.appName = this.context.getResources().getString(localApplicationInfo.labelRes);
        else
          this.appName = (localApplicationInfo.nonLocalizedLabel == null ? null : localApplicationInfo.nonLocalizedLabel.toString());
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    this.model = Build.MODEL;
    this.androidId = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
    // Only an MD5 hex of the telephony device ID is kept. An empty or null ID becomes "", as md5()
    // returns for empty input.
    this.deviceId = HttpReporter.md5(((TelephonyManager)this.context.getSystemService("phone")).getDeviceId());
    TrackingIdProvider.init(this.context);
    if (TrackingIdProvider.isAvailable())
      this.trackingId = TrackingIdProvider.getId();
    // Creating a WebView needs the main thread's looper on many platform versions, so the first
    // call should come from there.
    this.userAgent = new WebView(this.context).getSettings().getUserAgentString();
  }

  protected final String getModel()
  {
    return this.model;
  }

  protected final String getUserAgent()
  {
    return this.userAgent;
  }

  protected final String getTrackingId()
  {
    return this.trackingId;
  }

  protected final String getDeviceId2()
  {
    return this.deviceId;
  }

  protected final String getAndroidId()
  {
    return this.androidId;
  }

  protected final String getAppName()
  {
    return this.appName;
  }

  protected final String getPackageName()
  {
    return this.packageName;
  }

  // "1" = Wi-Fi, "2" = other network, "0" = no network
  protected final String getNetworkType()
  {
    try
    {
      // Recomputed on every call rather than cached. On an exception, the last stored value,
      // initially "", is returned.
      ConnectivityManager localConnectivityManager = (ConnectivityManager)this.context.getSystemService("connectivity");
      NetworkInfo localNetworkInfo = localConnectivityManager.getActiveNetworkInfo();
      if (localNetworkInfo != null)
      {
        // Type 1 is ConnectivityManager.TYPE_WIFI.
        if (localNetworkInfo.getType() == 1)
          this.networkType = "1";
        else
          this.networkType = "2";
      }
      else
        this.networkType = "0";
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return this.networkType;
  }
}

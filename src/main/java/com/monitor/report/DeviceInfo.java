/*
 * Gathers identifying details about the device and the host app once, when the single shared
 * instance is first built, and serves them to the report code through getters. Every value except
 * the network type is fixed at construction. getNetworkType asks the connectivity service on each
 * call and keeps the last answer in its field. Fields start as empty strings, so a value that
 * could not be read stays empty unless the platform returned null for it.
 */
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

  private DeviceInfo(Context context)
  {
    this.context = context;
    loadDeviceInfo();
  }

  /**
   * The first caller's context is kept for the process, and later contexts are ignored. Locking on
   * the application context object makes calls from any component of the same app share one lock.
   */
  protected static DeviceInfo getInstance(Context context)
  {
    synchronized (context.getApplicationContext())
    {
      if (instance == null)
        instance = new DeviceInfo(context);
      return instance;
    }
  }

  private synchronized void loadDeviceInfo()
  {
    try
    {
      PackageManager packageManager = this.context.getPackageManager();
      if (packageManager != null)
      {
        PackageInfo packageInfo = packageManager.getPackageInfo(this.context.getPackageName(), 0);
        if (packageInfo != null)
          this.packageName = packageInfo.packageName;
      }
      // A failure here or above is only printed, and the remaining fields below are still filled.
      ApplicationInfo applicationInfo = packageManager.getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
      if (applicationInfo != null)
      {
        if (applicationInfo.labelRes != 0)
          this.appName = this.context.getResources().getString(applicationInfo.labelRes);
        else
          this.appName = (applicationInfo.nonLocalizedLabel == null ? null : applicationInfo.nonLocalizedLabel.toString());
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    this.model = Build.MODEL;
    this.androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    // Stores the lowercase MD5 hex of the telephony device id; HttpReporter.md5 yields an empty
    // string when that id is null or empty.
    this.deviceId = HttpReporter.md5(((TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
    TrackingIdProvider.init(this.context);
    // The tracking id is read only when the provider reports it available after init; otherwise it
    // stays empty.
    if (TrackingIdProvider.isAvailable())
      this.trackingId = TrackingIdProvider.getId();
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

  protected final String getDeviceId()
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
      ConnectivityManager connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      if (networkInfo != null)
      {
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
          this.networkType = "1";
        else
          this.networkType = "2";
      }
      else
        this.networkType = "0";
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // After a failure, this returns the value from the previous call, or an empty string if no
    // call has succeeded yet.
    return this.networkType;
  }
}

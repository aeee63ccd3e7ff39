package com.monitor.report;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ReportTask
{
  private Boolean hasTrailer = Boolean.valueOf(false);
  private String reportUrl;
  private String panelId;
  private Context context;
  private String userId;
  private Integer timestamp;
  private Integer retryTimes;

  public ReportTask(Context paramContext)
  {
    this.context = paramContext;
  }

  public final void setParams(String paramString1, Integer paramInteger1, Integer paramInteger2, String paramString2, String paramString3)
  {
    this.reportUrl = paramString1;
    this.retryTimes = paramInteger1;
    this.timestamp = paramInteger2;
    this.panelId = paramString2;
    this.userId = paramString3;
    // Only the first "&o=" counts. Everything from it to the end is kept as a trailer.
    if (paramString1.contains("&o="))
      this.hasTrailer = Boolean.valueOf(true);
  }

  // Device parameters are inserted before the trailing "&o=" part of the URL, if there is one.
  public final void report()
  {
    try
    {
      String str1 = this.reportUrl;
      if (this.hasTrailer.booleanValue())
        str1 = this.reportUrl.substring(0, this.reportUrl.indexOf("&o="));
      // An empty base, such as a URL starting with "&o=", sends nothing and caches nothing.
      if (str1.length() == 0)
        return;
      DeviceInfo localDeviceInfo = DeviceInfo.getInstance(this.context);
      HashMap<String, Object> localHashMap = new HashMap<String, Object>();
      localHashMap.put("m1", localDeviceInfo.getAndroidId());
      localHashMap.put("mn", localDeviceInfo.getAppName());
      localHashMap.put("m2", localDeviceInfo.getDeviceId2());
      localHashMap.put("m0", localDeviceInfo.getTrackingId());
      localHashMap.put("mt", this.timestamp);
      localHashMap.put("mp", localDeviceInfo.getPackageName());
      localHashMap.put("mr", this.retryTimes);
      localHashMap.put("mw", localDeviceInfo.getNetworkType());
      localHashMap.put("md", localDeviceInfo.getModel());
      // mu is the delay in seconds since the report was first stamped. It is 0 on the first
      // attempt.
      if (this.retryTimes.intValue() > 0)
        localHashMap.put("mu", Integer.valueOf(HttpReporter.currentTimeSeconds().intValue() - this.timestamp.intValue()));
      else
        localHashMap.put("mu", Integer.valueOf(0));
      if (this.panelId != null)
        localHashMap.put("x", this.panelId);
      if (this.userId != null)
        localHashMap.put("y", this.userId);
      // HashMap order is unspecified, so parameter order can differ between sends. Null values are
      // skipped by buildQuery.
      str1 = str1 + buildQuery(localHashMap);
      if (this.hasTrailer.booleanValue())
        str1 = str1 + this.reportUrl.substring(this.reportUrl.indexOf("&o="));
      DeviceInfo localDeviceInfo1 = DeviceInfo.getInstance(this.context);
      Log.i("MZMonitor", str1);
      // With no network, the report is neither sent nor cached.
      if (localDeviceInfo1.getNetworkType().equals("0"))
        return;
      HttpReporter localHttpReporter = new HttpReporter(str1, localDeviceInfo1.getUserAgent());
      boolean bool = localHttpReporter.send(this.context);
      if (bool)
      {
        Log.i("MZMonitor", "Successed.");
        return;
      }
      // The original URL, without device parameters, is cached, so parameters are rebuilt on
      // retry. retrytimes is stored unchanged.
      ContentValues localContentValues = new ContentValues();
      localContentValues.put("timestamp", this.timestamp);
      localContentValues.put("reporturl", this.reportUrl);
      localContentValues.put("retrytimes", this.retryTimes);
      localContentValues.put("panelId", this.panelId);
      localContentValues.put("userId", this.userId);
      ReportCache localReportCache = ReportCache.getInstance(this.context);
      localReportCache.save(localContentValues);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  private static String buildQuery(HashMap<String, Object> paramHashMap)
  {
    StringBuilder localStringBuilder = new StringBuilder();
    Iterator localIterator = paramHashMap.entrySet().iterator();
    while (localIterator.hasNext())
    {
      Map.Entry localEntry = (Map.Entry)localIterator.next();
      String str = (String)localEntry.getKey();
      Object localObject = localEntry.getValue();
      // Entries with an empty key or a null value are left out. Each pair is URL-encoded with
      // UTF-8 and prefixed with "&".
      if ((str == null) || (str.length() <= 0) || (localObject == null))
        continue;
      try
      {
        localStringBuilder.append("&").append(URLEncoder.encode(str, "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(localObject), "UTF-8"));
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
    return localStringBuilder.toString();
  }
}

/*
 * Builds and sends one report: it expands the stored URL with device and timing parameters, sends
 * it through HttpReporter, and passes it to ReportCache when sending fails. setParams must run
 * before report, since report reads the URL, counts and ids it stores. The cached row keeps the
 * unexpanded URL and an unchanged retry count.
 */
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

  public ReportTask(Context context)
  {
    this.context = context;
  }

  public final void setParams(String reportUrl, Integer retryTimes, Integer timestamp, String panelId, String userId)
  {
    this.reportUrl = reportUrl;
    this.retryTimes = retryTimes;
    this.timestamp = timestamp;
    this.panelId = panelId;
    this.userId = userId;
    // Only the first "&o=" matters later; everything from it to the end is treated as the trailer.
    if (reportUrl.contains("&o="))
      this.hasTrailer = Boolean.valueOf(true);
  }

  // Device parameters are inserted before the trailing "&o=" part of the URL, if there is one.
  public final void report()
  {
    try
    {
      String url = this.reportUrl;
      if (this.hasTrailer.booleanValue())
        url = this.reportUrl.substring(0, this.reportUrl.indexOf("&o="));
      if (url.length() == 0)
        return;
      DeviceInfo deviceInfo = DeviceInfo.getInstance(this.context);
      HashMap<String, Object> params = new HashMap<String, Object>();
      params.put("m1", deviceInfo.getAndroidId());
      params.put("mn", deviceInfo.getAppName());
      params.put("m2", deviceInfo.getDeviceId());
      params.put("m0", deviceInfo.getTrackingId());
      params.put("mt", this.timestamp);
      params.put("mp", deviceInfo.getPackageName());
      params.put("mr", this.retryTimes);
      params.put("mw", deviceInfo.getNetworkType());
      params.put("md", deviceInfo.getModel());
      // On a retry, mu is the seconds elapsed since the report was first stamped; on the first
      // attempt it is 0.
      if (this.retryTimes.intValue() > 0)
        params.put("mu", Integer.valueOf(HttpReporter.currentTimeSeconds().intValue() - this.timestamp.intValue()));
      else
        params.put("mu", Integer.valueOf(0));
      if (this.panelId != null)
        params.put("x", this.panelId);
      if (this.userId != null)
        params.put("y", this.userId);
      url = url + buildQuery(params);
      if (this.hasTrailer.booleanValue())
        url = url + this.reportUrl.substring(this.reportUrl.indexOf("&o="));
      Log.i("MZMonitor", url);
      // With no network the report is dropped here without being cached.
      if (deviceInfo.getNetworkType().equals("0"))
        return;
      HttpReporter reporter = new HttpReporter(url, deviceInfo.getUserAgent());
      boolean sent = reporter.send(this.context);
      if (sent)
      {
        Log.i("MZMonitor", "Successed.");
        return;
      }
      ContentValues values = new ContentValues();
      values.put("timestamp", this.timestamp);
      values.put("reporturl", this.reportUrl);
      values.put("retrytimes", this.retryTimes);
      values.put("panelId", this.panelId);
      values.put("userId", this.userId);
      ReportCache cache = ReportCache.getInstance(this.context);
      cache.save(values);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Each pair with a non-null value becomes "&key=value" with both parts URL-encoded in UTF-8, so
   * a non-empty result starts with "&" and an empty map gives an empty string. Pairs follow
   * HashMap iteration order, not insertion order, and a pair that fails to encode is skipped.
   */
  private static String buildQuery(HashMap<String, Object> params)
  {
    StringBuilder query = new StringBuilder();
    Iterator<Map.Entry<String, Object>> iterator = params.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry<String, Object> entry = iterator.next();
      String key = entry.getKey();
      Object value = entry.getValue();
      if ((key == null) || (key.length() <= 0) || (value == null))
        continue;
      try
      {
        query.append("&").append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return query.toString();
  }
}

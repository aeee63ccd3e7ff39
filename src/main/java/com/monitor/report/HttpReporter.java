/*
 * Sends single HTTP GET hits for reporting and offers two static helpers: a whole-second clock and
 * an MD5 hex digest. The constructor parses the target URL. send opens a connection with a fixed
 * user agent, records the status, and then makes one extra request to any Location header the
 * first response carried. Only the first response decides the result.
 */
package com.monitor.report;

import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;

public final class HttpReporter
{
  private URL url;
  private HttpURLConnection connection;
  private String userAgent;
  private int responseCode;

  public static Integer currentTimeSeconds()
  {
    // Gives the seconds since the epoch, narrowed to int.
    return Integer.valueOf((int)(System.currentTimeMillis() / 1000L));
  }

  public static String md5(String content)
  {
    String str = "";
    if ((content == null) || (content.length() == 0))
      return str;
    try
    {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.reset();
      digest.update(content.getBytes("UTF-8"));
      byte[] bytes = digest.digest();
      StringBuilder hex = new StringBuilder();
      int i = bytes.length;
      for (int j = 0; j < i; j++)
      {
        // Masking makes each byte non-negative so it prints as 00 to ff; a value below 16 such as
        // 0x0a gives "a" and is padded to "0a", keeping the result 32 characters long.
        int k = bytes[j] & 0xFF;
        String s = Integer.toHexString(k);
        if (s.length() == 1)
          hex.append("0").append(s);
        else
          hex.append(s);
      }
      str = hex.toString();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return str;
  }

  public HttpReporter(String url, String userAgent)
  {
    try
    {
      this.url = new URL(url);
      this.userAgent = userAgent;
    }
    catch (MalformedURLException e)
    {
      // A malformed URL leaves url null, which makes send return false without any network
      // activity.
      e.printStackTrace();
    }
  }

  private void disconnect()
  {
    if (this.connection != null)
    {
      this.connection.disconnect();
      this.connection = null;
    }
  }

  // Redirects are not followed automatically; a Location target is requested separately afterwards.
  protected final boolean send(Context context)
  {
    String location = null;
    boolean success = false;
    if (this.url == null)
      return false;
    try
    {
      disconnect();
      // This flag is static on HttpURLConnection, so it applies process-wide, and followRedirect
      // sets it back to true.
      HttpURLConnection.setFollowRedirects(false);
      this.connection = ((HttpURLConnection)this.url.openConnection());
      if (this.connection != null)
      {
        this.connection.setRequestProperty("User-Agent", this.userAgent);
        Log.i("monitor", this.url.toString());
        this.connection.setRequestProperty("X-MZ-UIC", md5(this.url.toString()));
        this.connection.setDefaultUseCaches(false);
        this.connection.setUseCaches(false);
        int timeout;
        // Wi-Fi ("1") gets a 3-second connect and read timeout. Any other answer, including no
        // network or an unread type, gets 5 seconds.
        if (DeviceInfo.getInstance(context).getNetworkType().equals("1"))
          timeout = 3000;
        else
          timeout = 5000;
        this.connection.setConnectTimeout(timeout);
        this.connection.setReadTimeout(timeout);
        this.connection.connect();
        location = this.connection.getHeaderField("Location");
        this.responseCode = this.connection.getResponseCode();
        Log.i("monitor", "StatusCode: " + this.responseCode);
        // Any status below 400 counts as sent, so a 302 is a success even before its Location is
        // visited.
        success = (this.responseCode >= 0) && (this.responseCode < 400);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      success = false;
    }
    finally
    {
      // This runs even when an exception came after the Location header was read, and its outcome
      // never changes the returned value.
      if (location != null)
        followRedirect(location);
      disconnect();
    }
    return success;
  }

  private void followRedirect(String location)
  {
    if (location != null)
      try
      {
        URL target = new URL(location);
        HttpURLConnection.setFollowRedirects(true);
        HttpURLConnection redirect = (HttpURLConnection)target.openConnection();
        if (redirect != null)
        {
          redirect.setRequestProperty("User-Agent", this.userAgent);
          redirect.setDefaultUseCaches(false);
          redirect.setUseCaches(false);
          redirect.setConnectTimeout(3000);
          redirect.setReadTimeout(3000);
          redirect.connect();
          // Reading the status sends the request wherever connect() alone only opens the socket.
          redirect.getResponseCode();
          redirect.disconnect();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
  }
}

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
    // Unix seconds in an int. This also forms the cache row key.
    return Integer.valueOf((int)(System.currentTimeMillis() / 1000L));
  }

  /**
   * Returns lowercase hex of 32 characters. Null or empty input, or any digest error, gives "".
   */
  public static String md5(String paramString)
  {
    String str = "";
    if ((paramString == null) || (paramString.length() == 0))
      return str;
    try
    {
      MessageDigest localMessageDigest = MessageDigest.getInstance("MD5");
      localMessageDigest.reset();
      localMessageDigest.update(paramString.getBytes("UTF-8"));
      byte[] arrayOfByte = localMessageDigest.digest();
      StringBuilder localStringBuilder = new StringBuilder();
      int i = arrayOfByte.length;
      for (int j = 0; j < i; j++)
      {
        int k = arrayOfByte[j] & 0xFF;
        String s = Integer.toHexString(k);
        // Pads single-digit bytes so that, for example, 0x0a becomes "0a" and every byte takes two
        // characters.
        if (s.length() == 1)
          localStringBuilder.append("0").append(s);
        else
          localStringBuilder.append(s);
      }
      str = localStringBuilder.toString();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return str;
  }

  /**
   * A malformed URL leaves url null, so send() then returns false without connecting.
   */
  public HttpReporter(String paramString1, String paramString2)
  {
    try
    {
      this.url = new URL(paramString1);
      this.userAgent = paramString2;
    }
    catch (MalformedURLException localMalformedURLException)
    {
      localMalformedURLException.printStackTrace();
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
  protected final boolean send(Context paramContext)
  {
    String str = null;
    boolean bool = false;
    if (this.url == null)
      return false;
    try
    {
      disconnect();
      // setFollowRedirects is a static, JVM-wide setting. followRedirect() turns it back on, so
      // the two toggle each other for every connection in the process.
      HttpURLConnection.setFollowRedirects(false);
      this.connection = ((HttpURLConnection)this.url.openConnection());
      if (this.connection != null)
      {
        this.connection.setRequestProperty("User-Agent", this.userAgent);
        Log.i("monitor", this.url.toString());
        this.connection.setRequestProperty("X-MZ-UIC", md5(this.url.toString()));
        this.connection.setDefaultUseCaches(false);
        this.connection.setUseCaches(false);
        int i;
        // The timeout is 3 s on Wi-Fi and 5 s otherwise, applied to both the connect and the read.
        if (DeviceInfo.getInstance(paramContext).getNetworkType().equals("1"))
          i = 3000;
        else
          i = 5000;
        this.connection.setConnectTimeout(i);
        this.connection.setReadTimeout(i);
        this.connection.connect();
        str = this.connection.getHeaderField("Location");
        this.responseCode = this.connection.getResponseCode();
        Log.i("monitor", "StatusCode: " + this.responseCode);
        // Any status from 0 to 399 counts as success, including 3xx responses.
        bool = (this.responseCode >= 0) && (this.responseCode < 400);
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      bool = false;
    }
    finally
    {
      // Runs in finally, so the Location target is requested even when reading the status code
      // threw. Its result does not affect the return value.
      if (str != null)
        followRedirect(str);
      disconnect();
    }
    return bool;
  }

  private void followRedirect(String paramString)
  {
    if (paramString != null)
      try
      {
        URL localURL = new URL(paramString);
        HttpURLConnection.setFollowRedirects(true);
        HttpURLConnection localHttpURLConnection = (HttpURLConnection)localURL.openConnection();
        if (localHttpURLConnection != null)
        {
          localHttpURLConnection.setRequestProperty("User-Agent", this.userAgent);
          localHttpURLConnection.setDefaultUseCaches(false);
          localHttpURLConnection.setUseCaches(false);
          // The redirect target always gets 3 s timeouts, whatever the network type.
          localHttpURLConnection.setConnectTimeout(3000);
          localHttpURLConnection.setReadTimeout(3000);
          localHttpURLConnection.connect();
          // Reading the status sends the request wherever connect() alone only opens the socket.
          localHttpURLConnection.getResponseCode();
          localHttpURLConnection.disconnect();
        }
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
  }
}

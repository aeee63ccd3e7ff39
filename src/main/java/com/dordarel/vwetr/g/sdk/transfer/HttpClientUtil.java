/*
 * Sends single HTTP GET or form-encoded POST requests with the Apache HttpClient bundled on
 * Android and returns the response body as text. Each call builds its own DefaultHttpClient with
 * 10-second connect and read timeouts. It shuts down the client's connection manager after reading
 * the body, or before throwing on a non-200 status, so no client is shared between calls.
 */
package com.dordarel.vwetr.g.sdk.transfer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class HttpClientUtil
{

    public static String httpGet(String url) throws Exception
    {
        HttpGet httpRequest = new HttpGet(url);

        HttpParams httpparam = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(httpparam, 10000);
        HttpConnectionParams.setSoTimeout(httpparam, 10000);

        HttpClient httpclient = new DefaultHttpClient(httpparam);

        HttpResponse httpResponse = httpclient.execute(httpRequest);
        // Only status 200 counts as success; any other code throws HttpException.
        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
        {
            httpclient.getConnectionManager().shutdown();
            throw new HttpException("发送Http请求失败");
        }
        // The body is decoded with the charset the response declares, falling back to UTF-8.
        String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        httpclient.getConnectionManager().shutdown();
        return result;
    }

    public static String httpPost(String url, Map<String, String> param)
            throws Exception
    {
        HttpPost httpRequest = new HttpPost(url);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // A null or empty map throws HttpException before any connection is made.
        if (param != null && !param.isEmpty())
        {
            Iterator<Entry<String, String>> it = param.entrySet().iterator();
            Entry<String, String> e = null;
            while (it.hasNext())
            {
                e = it.next();
                // Each map entry becomes one name=value pair, in the order the map iterates, which
                // a HashMap does not fix.
                params.add(new BasicNameValuePair(e.getKey(), e.getValue()));
            }
        } else
        {
            throw new HttpException("Http请求参数为空");
        }

        // Names and values are URL-encoded as UTF-8 in an application/x-www-form-urlencoded body.
        HttpEntity httpentity = new UrlEncodedFormEntity(params, "UTF-8");
        httpRequest.setEntity(httpentity);

        HttpParams httpparam = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpparam, 10000);
        HttpConnectionParams.setSoTimeout(httpparam, 10000);

        HttpClient httpclient = new DefaultHttpClient(httpparam);

        HttpResponse httpResponse = httpclient.execute(httpRequest);

        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
        {
            httpclient.getConnectionManager().shutdown();
            throw new HttpException("发送Http请求失败");
        }
        String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        httpclient.getConnectionManager().shutdown();
        return result;
    }
}

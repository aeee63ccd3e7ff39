/*
 * Lets a web page run HTTP GET or POST requests through HttpClientUtil and check whether a URL
 * answers a HEAD request. doHttpRequest returns the result directly as "true:body" or
 * "false:message". doHttpRequestThread runs the request on a new thread and then delivers the
 * result by running a JavaScript callback in the AdWebView. performRequest is synchronized on the
 * instance, so requests through one bridge run one at a time.
 */
package com.dordarel.vwetr.ad.sdk.base;

import android.content.Context;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

import com.dordarel.vwetr.ad.sdk.AdWebView;
import com.dordarel.vwetr.g.sdk.transfer.HttpClientUtil;

public final class HttpRequestBridge extends BaseTracker {
	
	private Context context;
	private AdWebView bridge;
	
	public HttpRequestBridge(Context context, AdWebView webview) {
		this.context = context;
		this.bridge = webview;
	}
	
	@JavascriptInterface
	public final void doHttpRequestThread(final String reqtype, final String address, 
			final String callback) {
		
		// A new thread lets the JavaScript call return at once; the callback is then run as
		// callback(isSucc, resp), with resp quoted by TrackReporter.toJsValue.
		Thread t = new Thread() {
			@Override
			public void run() {
				Object [] retarr = HttpRequestBridge.this.performRequest(reqtype, address);
				boolean isSucc = ((Boolean) retarr[0]).booleanValue();
				// String.valueOf turns a null exception message into the text "null".
				String resp = String.valueOf(retarr[1]);
				resp = resp.trim();
				
				String code = callback + "(" + isSucc + "," + TrackReporter.toJsValue(resp) + ")";
				
				HttpRequestBridge.this.bridge.runScript(code);

			} /* end of run */
		};
		
		t.start();
	}

	@JavascriptInterface
	public final String doHttpRequest(String reqtype, String address) {
		Object [] retarr = this.performRequest(reqtype, address);
		boolean b = ((Boolean) retarr[0]).booleanValue();
		String s = String.valueOf(retarr[1]);
		
		// A success gives "true:<body>", a failure "false:<message>"; the body may hold colons, so
		// only the first colon separates the flag.
		String retval = b + ":" + s;
		return retval;
	}
	
	private synchronized Object [] performRequest(String reqtype, String address) {
		Object [] retarr = new Object[2];
		retarr[0] = Boolean.valueOf(false);
		retarr[1] = "";
		
		try {
			String retstr = "";
			// A reqtype other than get or post sends nothing yet still reports success with an
			// empty string.
			if (reqtype.equalsIgnoreCase("get")) {
				retstr = HttpClientUtil.httpGet(address);
			} else if (reqtype.equalsIgnoreCase("post")) {
				Map<String, String> paramap = new HashMap<String, String>();
				
				/* POST parameters are taken from the query part of the address */
				String [] urlparts = address.split("\\?");
				String [] params = urlparts.length > 1 ? urlparts[1].split("&") : new String[0];
				for (String param : params) {
					// A limit of 2 keeps any further '=' inside the value.
					String [] pair = param.split("=", 2);
					paramap.put(pair[0], pair.length > 1 ? pair[1] : "");
				}
				
				retstr = HttpClientUtil.httpPost(urlparts[0], paramap);
			}
			
			retarr[0] = Boolean.valueOf(true);
			retarr[1] = retstr;
			
		} catch (Exception e) {
			retarr[0] = Boolean.valueOf(false);
			retarr[1] = e.getMessage();
		}
		
		return retarr;
	}
	
	@JavascriptInterface
	public final boolean isUrlReachable(String url) {

		boolean retval = false;
		DefaultHttpClient client = new DefaultHttpClient();

		try {
			HttpHead head = new HttpHead(url);
			HttpResponse response = client.execute(head);

			String statcode = String.valueOf(response.getStatusLine().getStatusCode());
			// Status codes starting with 4 or 5 count as unreachable; 1xx, 2xx and 3xx count as
			// reachable, and any exception leaves false.
			if (!statcode.startsWith("4") && !statcode.startsWith("5")) {
				retval = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs on both the success and the exception path, because the catch does not rethrow.
		client.getConnectionManager().shutdown();
		
		return retval;
	}

}

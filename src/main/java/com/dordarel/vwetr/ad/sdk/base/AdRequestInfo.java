/*
 * Holds the ad slot, account key, SDK tag and version that the host sets, and exposes them to page
 * scripts through JavascriptInterface methods, together with network and Wi-Fi details.
 * getReqInfosString gathers all of these values into one JSON string. Both network readers go
 * through activeNetwork, so a missing connectivity service reads the same as having no network.
 */
package com.dordarel.vwetr.ad.sdk.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.JavascriptInterface;

import com.dordarel.vwetr.ad.sdk.AdWebView;
import com.dordarel.vwetr.g.sdk.transfer.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What an ad request says of its slot, account, SDK and device, for the page and the trackers.
 */
public final class AdRequestInfo extends BaseTracker {

	private Context context;
	/**
	 * The fields start as "" so getReqInfosString writes every key even before the setters run. A
	 * null passed to a setter would instead make JSONObject.put drop that key.
	 */
	private String adSlot = "";
	private String accountKey = "";
	private String sdkTag = "";
	private String sdkVersion = "";

	public AdRequestInfo(Context context) {
		this(context, null);
	}

	public AdRequestInfo(Context context, AdWebView webview) {
		this.context = context;
	}

	public final void setAdSlotAccountKey(String adSlot, String accountKey) {
		this.adSlot = adSlot;
		this.accountKey = accountKey;
	}

	public final void setSdkSrc(String sdkTag, String sdkVersion) {
		this.sdkTag = sdkTag;
		this.sdkVersion = sdkVersion;
	}

	private NetworkInfo activeNetwork() {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	@JavascriptInterface
	public final boolean isNetworkActive() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	@JavascriptInterface
	public final String getConnectionType() {
		NetworkInfo info = activeNetwork();
		// getTypeName gives the network's type label, such as WIFI or MOBILE; with no active
		// network the page gets an empty string.
		return info == null ? "" : info.getTypeName();
	}

	@JavascriptInterface
	public final String getMacAddr() {
		// Any exception, a missing Wi-Fi service included, is turned into an empty string, so this
		// method never returns null.
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			String mac = info == null ? null : info.getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	@JavascriptInterface
	public final String getMacAddrSha1() {
		// Hashes whatever getMacAddr returns, so a device with no readable address still gets a
		// hash, of the empty string.
		return SdkUtils.sha1(getMacAddr());
	}

	@JavascriptInterface
	public final String getReqInfosString() {
		JSONObject info = new JSONObject();
		// A JSONException is swallowed, and the keys already put are kept, so a failure partway
		// through gives a partial object rather than none.
		try {
			info.put("as", adSlot);
			info.put("key", accountKey);
			info.put("mac", getMacAddr());
			info.put("dev", getMacAddrSha1());
			info.put("sdk", sdkTag);
			info.put("ver", sdkVersion);
			info.put("net", getConnectionType());
		} catch (JSONException e) {
		}
		return info.toString();
	}
}

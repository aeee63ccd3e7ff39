/*
 * Wraps a SharedPreferences file as a string key/value store for a web page, using "WQKeyValue" by
 * default or a caller-chosen name. Writes go through commit, so each one is written synchronously
 * before the call returns. The next client HTML URL and its expiry are kept under two fixed keys.
 * Ad-cache markers are separate from the preferences: each is an empty file named after the ad
 * page in the app cache directory, and its existence is the flag.
 */
package com.dordarel.vwetr.ad.sdk.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

import com.dordarel.vwetr.ad.sdk.AdWebView;
import com.dordarel.vwetr.g.sdk.transfer.SdkUtils;

public final class WqKeyValueStore extends BaseTracker {
	
	/* public static final members */
	public static final String WQ_AD_STORE = "WQAdStore";
	
	public static final String DAILY_VIEW_LIMIT_KEY = "daily_view_limit";
	public static final String DAILY_VIEW_SUM_KEY = "daily_view_sum";
	
	public static final String WQ_KEYVALUE_FILENAME = "WQKeyValue";
	
	/* private members */
	private Context context;
	private SharedPreferences prefs;
	
	/* constructor */
	public WqKeyValueStore(Context context) {
		this(context, WQ_KEYVALUE_FILENAME);
	}
	
	/* constructor overload */
	public WqKeyValueStore(Context context, String storename) {
		this.context = context;
		this.prefs = this.context.getSharedPreferences(storename, Context.MODE_PRIVATE);
	}
	
	/* constructor overload */
	public WqKeyValueStore(AdWebView webview, Context context) {
		this.context = context;
		this.prefs = this.context.getSharedPreferences(WQ_KEYVALUE_FILENAME, Context.MODE_PRIVATE);
	}

	@JavascriptInterface
	public final void setItem(String key, String item) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString(key, item);
		// commit returns whether the write succeeded, but the result is ignored here.
		editor.commit();
	}
	
	@JavascriptInterface
	public final boolean contains(String key) {
		return this.prefs.contains(key);
	}
	
	@JavascriptInterface
	public final String getItem(String key) {
		// A missing key gives ""; a key holding a non-string value makes getString throw
		// ClassCastException.
		return this.prefs.getString(key, "");
	}

	@JavascriptInterface
	public final void removeItem(String key) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.remove(key);
		editor.commit();
	}

	public final Map<String, String> getItemMap() {
		// The cast is unchecked, and getAll returns whatever value types are stored, not only
		// strings.
		return (Map<String, String>) this.prefs.getAll();
	}

	@JavascriptInterface
	public final String getAllItems() {
		String retval = "{}";
		try {
			Map<String, String> items = this.getItemMap();
			// Any failure while converting leaves "{}" as the result.
			retval = new JSONObject(items).toString();
		} catch (Exception e) {}
		
		return retval;
	}

	@JavascriptInterface
	public final int size() {
		return this.prefs.getAll().size();
	}
	
	@JavascriptInterface
	public final void clear() {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.clear();
		editor.commit();
	}
	
	/* special-tools */
	@JavascriptInterface
	public final String getNextClientHtmlUrl() {
		return this.getItem("WQNextClientHtmlURL");
	}
	
	@JavascriptInterface
	public final String getNextClientHtmlExpireTime() {
		return this.getItem("WQNextClientHtmlURL_Expired");
	}
	
	@JavascriptInterface
	public final void setNextClientHtmlURL(String url, String expireTime) {
		// The URL and its expiry are committed separately, so the two writes are not one atomic
		// update.
		this.setItem("WQNextClientHtmlURL", url);
		this.setItem("WQNextClientHtmlURL_Expired", expireTime);
	}
	
	@JavascriptInterface
	public final boolean isAdCached(String adpage) {
		boolean retval = false;
		
		String fname = this.context.getCacheDir().getAbsolutePath();
		// The marker's existence in the cache directory is the whole cached flag.
		File file = new File(fname, adpage);
		retval = file.exists();
		
		return retval;
	}
	
	@JavascriptInterface
	public final void setAdCached(String adpage) {
		if (!this.isAdCached(adpage)) {
			String fname = this.context.getCacheDir().getAbsolutePath() + "/" + adpage;
			File file = new File(fname);
			
			try {
				// The marker is created only when SdkUtils.isInFolder accepts the path as inside
				// the cache directory; createNewFile leaves an existing file alone.
				if (SdkUtils.isInFolder(this.context.getCacheDir().getAbsolutePath(), file))
					file.createNewFile();
			} catch (IOException ioe) {}
		}
	}
	
	@JavascriptInterface
	public final void removeAdCache(String adpage) {
		String fname = this.context.getCacheDir().getAbsolutePath();
		File file = new File(fname, adpage);
		// Deletion uses the same isInFolder check, so paths it rejects are left untouched.
		if (SdkUtils.isInFolder(fname, file))
			file.delete();
	}
	
}

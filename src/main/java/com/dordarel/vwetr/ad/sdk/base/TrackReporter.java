/*
 * Records ad view and click times per ad id in a key-value store and uploads them in one batch.
 * Page script calls saveNotifyView or saveNotifyClick to append a timestamp to that ad's record,
 * and sendTrackingsThread to upload on a background thread, optionally calling a named script
 * function back with the outcome. sendTrackings gathers every stored record, adds the slot,
 * account key and device identifiers, posts them, and clears the store only after the post
 * returns. Saving and uploading are both synchronized on the instance, so the two never
 * interleave.
 */
package com.dordarel.vwetr.ad.sdk.base;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.dordarel.vwetr.ad.sdk.AdWebView;
import com.dordarel.vwetr.g.sdk.transfer.HttpClientUtil;
import com.dordarel.vwetr.g.sdk.transfer.SdkUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 点击及展示上报模块
 */
public final class TrackReporter extends BaseTracker {
	private Context context;
	private AdWebView callback;
	private String adSlot;
	private String accountKey;
	/**
	 * Holds one JSON record per ad id under the name track-<adSlot>, and is rebuilt whenever the
	 * slot changes.
	 */
	private WqKeyValueStore store;
	private String tag = "Track";

	public TrackReporter(Context context, AdWebView callback, String adSlot, String accountKey) {
		this.context = context;
		this.callback = callback;
		this.adSlot = adSlot;
		this.accountKey = accountKey;
		this.store = new WqKeyValueStore(this.context, "track-" + this.adSlot);
	}

	/**
	 * Leaves callback, slot and key null, so the store is named track-null until
	 * setAdSlotAccountKey sets a slot.
	 */
	public TrackReporter(Context context) {
		this(context, null, null, null);
	}

	/**
	 * Switching slots replaces the store, so records saved under the earlier slot stay there and
	 * are not part of later uploads.
	 */
	public final void setAdSlotAccountKey(String adSlot, String accountKey) {
		this.adSlot = adSlot;
		this.accountKey = accountKey;
		this.store = new WqKeyValueStore(this.context, "track-" + this.adSlot);
	}

	@JavascriptInterface
	public final void saveNotifyView(String adId) {
		saveNotify(adId, "views");
	}

	@JavascriptInterface
	public final void saveNotifyClick(String adId) {
		saveNotify(adId, "clicks");
	}

	@JavascriptInterface
	public final void sendTrackingsThread(final String jsCallback) {
		new Thread() {
			@Override
			public void run() {
				Object[] ret = sendTrackings();
				StringBuilder builder = new StringBuilder();
				builder.append(jsCallback).append("(");
				builder.append(ret[0]).append(", ");
				// Example: with jsCallback cb and an empty store, the script run is cb(false, "no
				// trackings.").
				builder.append(toJsValue(ret[1])).append(")");
				callback.runScript(builder.toString());
			}
		}.start();
	}

	@JavascriptInterface
	public final void sendTrackingsThread() {
		new Thread() {
			@Override
			public void run() {
				sendTrackings();
			}
		}.start();
	}

	/**
	 * Returns a two-element array: a Boolean success flag, and a String holding the server
	 * response, the empty-store message or the exception message.
	 */
	public final synchronized Object[] sendTrackings() {
		Object[] ret = new Object[] { false, "" };
		try {
			Map<String, String> map = store.getItemMap();
			if (map.size() == 0) {
				ret[0] = false;
				ret[1] = "no trackings.";
			} else {
				AdRequestInfo info = new AdRequestInfo(context);
				// dev is the value from getMacAddrSha1 and mac the one from getMacAddr; both go
				// out with every upload.
				String dev = info.getMacAddrSha1();
				String mac = info.getMacAddr();
				JSONArray arr = new JSONArray();
				String key = null;
				for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
					key = it.next();
					JSONObject obj = new JSONObject(map.get(key));
					arr.put(obj);
				}
				JSONObject req = new JSONObject();
				req.put("as", adSlot);
				req.put("key", accountKey);
				req.put("dev", dev);
				req.put("mac", mac);
				req.put("ads", arr);
				Map<String, String> params = new HashMap<String, String>();
				// The whole JSON text is sent as a form field name with an empty value, so the
				// encoded body is that text followed by =.
				params.put(req.toString(), "");
				String res = HttpClientUtil.httpPost(SdkUtils.adServerUrl + "/wqsdk/upload_tracking", params);
				// Reached only when httpPost returned without throwing; on any exception the
				// records stay in the store for the next attempt.
				store.clear();
				ret[0] = true;
				ret[1] = res;
			}
		} catch (Exception e) {
			ret[0] = false;
			ret[1] = e.getMessage();
		}
		return ret;
	}

	/* JSON text stays JSON; any other text becomes a quoted string literal */
	static String toJsValue(Object value) {
		// Example: a response {"ok":1} passes through as an object literal, while the text no
		// trackings. becomes the quoted string "no trackings.".
		String text = String.valueOf(value).trim();
		try {
			return new JSONObject(text).toString();
		} catch (JSONException e) {
		}
		try {
			return new JSONArray(text).toString();
		} catch (JSONException e) {
		}
		return JSONObject.quote(text);
	}

	/* synchronized with sendTrackings, so nothing is saved between its read and its clear */
	private synchronized void saveNotify(String adId, String prop) {
		// A first event for an ad creates its record with empty views and clicks arrays before the
		// timestamp is added.
		if (!store.contains(adId)) {
			try {
				JSONObject info = new JSONObject();
				info.put("adid", SdkUtils.parseLongDigits(adId));
				info.put("views", new JSONArray());
				info.put("clicks", new JSONArray());
				store.setItem(adId, info.toString());
			} catch (JSONException e) {
			}
		}
		try {
			JSONObject info = new JSONObject(store.getItem(adId));
			// prop is views or clicks; the time from SdkUtils.formatCurrentTime(0) is appended and
			// the whole record is written back.
			info.getJSONArray(prop).put(SdkUtils.formatCurrentTime(0));
			store.setItem(adId, info.toString());
		} catch (JSONException e) {
		}
	}

}

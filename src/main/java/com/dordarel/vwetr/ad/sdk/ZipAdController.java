/*
 * Runs a WebView-hosted ad page for one splash or interstitial slot and gives the page's script
 * file, cache and validity helpers through JavaScript bridges. The constructor registers the
 * controller and three stores as bridges, then dispatches "update". dispatchAdAction does one of
 * four things: it runs the action on a loaded page, queues it while the page loads, loads the
 * control page from disk when its stored timestamps still match, or starts a background update
 * that downloads and unzips the control page and then retries. The page reports readiness through
 * onJSLoad, which flushes the queued actions. Ad archives unzip into one folder per URL, and
 * isAdValid filters the stored ad records by file state, date, time frame and view limits, pruning
 * the records that fail.
 */
package com.dordarel.vwetr.ad.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.dordarel.vwetr.ad.sdk.base.AdRequestInfo;
import com.dordarel.vwetr.ad.sdk.base.BaseTracker;
import com.dordarel.vwetr.ad.sdk.base.FileMapStore;
import com.dordarel.vwetr.ad.sdk.base.SdCardCache;
import com.dordarel.vwetr.ad.sdk.base.WqKeyValueStore;
import com.dordarel.vwetr.g.sdk.transfer.HttpClientUtil;
import com.dordarel.vwetr.g.sdk.transfer.SdkUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ZipAdController extends BaseTracker {
	public static final String TAG = "ZipAd";

	public static final int ADTYPE_SPLASH = 0;
	public static final int ADTYPE_INTERSTITIAL = 1;
	/**
	 * Indexed by adType, so ADTYPE_SPLASH (0) picks the splash folder and ADTYPE_INTERSTITIAL (1)
	 * picks the interstitial folder; getZipFolder and every path helper depend on adType being one
	 * of these two.
	 */
	public static final String[] ZIP_FOLDER_PATHS = { SdkUtils.splashDir, SdkUtils.interstitialDir };
	/**
	 * The three prefixes get adType appended to form timeStore keys for the control page's version
	 * and for the last-modified times of client.html and its js folder, so each ad type keeps
	 * separate values.
	 */
	public static final String ZIPJS_VC_KEY = "WQZipAd_JS_VC_";
	public static final String ZIPJS_LMT_INDEX_KEY = "WQZipAd_JS_LMT_Index_";
	public static final String ZIPJS_LMT_FOLDER_KEY = "WQZipAd_JS_LMT_Folder_";

	private Thread downloadThread = null;
	private Context context;
	private int adType = ADTYPE_SPLASH;
	private AdDisplayMode adMode = AdDisplayMode.EMBEDDED;
	/**
	 * Each flag lets only one thread of its kind start: an update thread for jsUpdating and an ad
	 * download for downloading.
	 */
	private boolean jsUpdating = false;
	private boolean downloading = false;
	private SdCardCache zipCache;
	private FileMapStore viewConfigStore, timeStore;
	private WqKeyValueStore dailyViewStore;
	/**
	 * Set by the page through setGlobalLimit: the first makes view limits come from
	 * viewConfigStore rather than each ad record, and the second makes daily counts come from
	 * viewConfigStore rather than dailyViewStore.
	 */
	private boolean limitViewGlobal = true;
	private boolean dailyViewGlobal = false;
	private WqKeyValueStore adStore;
	private AdWallView adContainer;
	/**
	 * UNKNOWN until the control page is sent to the container, LOADING after sendEvent, and LOADED
	 * once the page calls onJSLoad.
	 */
	private LoadState jsState = LoadState.UNKNOWN;
	/**
	 * Holds actions dispatched while LOADING, joined with semicolons (e.g.
	 * ";mobileqmAdAction(\"get\");"), for onJSLoad to run once.
	 */
	private String pendingScript = "";
	/* guards jsState and pendingScript between the page's bridge thread and the UI thread */
	private final Object scriptLock = new Object();
	private AdWebView webBridge;
	private AdRequestInfo requestInfo;
	private String adSlotKey;
	private String accountKey;
	
	public ZipAdController(Context context, AdWallView adWall, int adType,
			AdDisplayMode adMode, String adSlotKey, String accountKey) {
		this.context = context;
		this.adContainer = adWall;

		// In popup mode the wall view is attached full-size to the activity's content frame, where
		// an index of -1 means it is not there yet, and is hidden until shown; context must then
		// be an Activity.
		if (adMode == AdDisplayMode.POPUP) {
			FrameLayout content = (FrameLayout) ((Activity) context)
					.findViewById(android.R.id.content);
			int index = content.indexOfChild(adWall);

			if (index == -1) {
				content.addView(adWall, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				adWall.setVisibility(View.GONE);
			}
		}

		webBridge = adContainer.getAdView();
		// Every bridge is registered before the first dispatch, so the control page finds them
		// when it loads.
		webBridge.addJavascriptInterface(this, "WQZipAdControllerBridge");
		zipCache = new SdCardCache(context);
		dailyViewStore = new WqKeyValueStore(context);
		requestInfo = new AdRequestInfo(context);
		requestInfo.setAdSlotAccountKey(adSlotKey, accountKey);

		this.adType = adType;
		this.adMode = adMode;
		this.adSlotKey = adSlotKey;
		this.accountKey = accountKey;

		// Ad records are stored per slot key, so each slot's controller sees and prunes only its
		// own ads.
		adStore = new WqKeyValueStore(context, "adstore-" + this.adSlotKey);
		viewConfigStore = new FileMapStore(context, FileMapStore.LIMITVIEW_FILENAME);
		timeStore = new FileMapStore(context, FileMapStore.ADURLTIME_FILENAME);
		webBridge.addJavascriptInterface(adStore, "WQAdStoreControllerBridge");
		webBridge.addJavascriptInterface(viewConfigStore,
				"WQLimitViewControllerBridge");
		webBridge.addJavascriptInterface(timeStore,
				"WQAdUrlTimeControllerBridge");
		// On first install the control page is absent, so this "update" goes through
		// checkForUpdatingJS and is dispatched again once the download succeeds.
		dispatchAdAction("update");
	}

	@JavascriptInterface
	public final void onJSLoad() {
		// The lock keeps a UI-thread dispatch from appending between running the queue and
		// clearing it, so each queued action runs once and none is lost.
		synchronized (scriptLock) {
		jsState = LoadState.LOADED;
		webBridge.runScript(pendingScript);
		pendingScript = "";
		}
	}

	@JavascriptInterface
	public final void setGlobalLimit(boolean bLimitViewGlobal,
			boolean bDailyViewGlobal) {
		limitViewGlobal = bLimitViewGlobal;
		dailyViewGlobal = bDailyViewGlobal;
	}

	@JavascriptInterface
	public final String getZipFolder() {
		return ZIP_FOLDER_PATHS[adType];
	}

	@JavascriptInterface
	public final String getZipAdFoler(String strUrl) {
		// Each ad URL maps to its own folder, <zip folder>/ad_content/<md5 of URL>, so the same
		// URL always reuses the same folder.
		return getZipFolder() + File.separator + "ad_content" + File.separator
				+ SdkUtils.md5(strUrl);
	}

	@JavascriptInterface
	public final String getAdHtmlPath(String strUrl) {
		return getZipAdFoler(strUrl) + File.separator + "index.html";
	}

	@JavascriptInterface
	public final String getCtrlHtmlFolder() {
		return getZipFolder() + File.separator + "js";
	}

	@JavascriptInterface
	public final String getCtrlHtmlPath() {
		return getCtrlHtmlFolder() + File.separator + "client.html";
	}

	@JavascriptInterface
	public final String getLastModifiedTime(String strPath) {
		// File.lastModified gives 0 for a missing file, so both paths outside the slot's folder
		// and missing files report "0", and these strings are what isCtrlFileValid compares
		// against stored ones.
		if (!isInZipFolder(strPath)) {
			return "0";
		}
		return new File(strPath).lastModified() + "";
	}

	private boolean isInZipFolder(String strPath) {
		return strPath != null && SdkUtils.isInFolder(getZipFolder(), new File(strPath));
	}

	@JavascriptInterface
	public final boolean fileExists(String strUrl) {
		return new File(getAdHtmlPath(strUrl)).exists();
	}

	@JavascriptInterface
	public final boolean pathExists(String strPath) {
		if (!isInZipFolder(strPath)) {
			return false;
		}
		return new File(strPath).exists();
	}

	@JavascriptInterface
	public final String listFiles(String path) {
		if (!isInZipFolder(path)) {
			return "";
		}
		// list() returns null when the path is not a directory or cannot be read; otherwise the
		// result reads like "[a.html, b.png]".
		String[] strPaths = new File(path).list();
		return strPaths == null ? "" : Arrays.toString(strPaths);
	}

	/**
	 * Fetches the latest control-page version and archive URL from the update server and installs
	 * the archive either always, when isValid is false, or only when the server's version is
	 * newer.
	 */
	final class JsUpdateThread extends Thread {
		boolean isValid;
		String actionType;

		public JsUpdateThread(boolean valid, String type) {
			isValid = valid;
			actionType = type;
		}

		public final void run() {
			try {
				String keyVc = ZIPJS_VC_KEY + adType;
				String keyLMTIndex = ZIPJS_LMT_INDEX_KEY + adType;
				String keyLMTFolder = ZIPJS_LMT_FOLDER_KEY + adType;
				String storeVc = timeStore.getItem(keyVc);
				JSONObject param = new JSONObject(); 
				// If the request info is not valid JSON, param stays an empty object and the URL
				// is built without adtype or vc.
				try {
					param = new JSONObject(requestInfo.getReqInfosString());
					param.put("adtype", adType);
					param.put("vc", storeVc);
				} catch (JSONException e1) {
				}
				
				String strRequestUrl = SdkUtils.buildUrl(SdkUtils.adServerUrl + "/update_js/" + "updatejs.php",param);

				
				// 获取url返回数据
				String strResult = HttpClientUtil.httpGet(strRequestUrl);

				// A network or JSON failure lands in the outer catch and leaves the stored version
				// and timestamps untouched.
				JSONObject jsonObject = new JSONObject(strResult);
				String vcLatest = jsonObject.getString("version");
				String strUrl = jsonObject.getString("url");

				// Both versions are reduced to numbers by parseLongDigits and compared
				// numerically, not as strings.
				boolean isExpired = SdkUtils.parseLongDigits(vcLatest) > SdkUtils
						.parseLongDigits(storeVc);

				if (!isValid || isExpired) {
					boolean result = updatingJS(strUrl, isValid);
					if (result) {
						// The version and fresh timestamps are stored only after a successful
						// unzip, so isCtrlFileValid accepts exactly the files just written.
						timeStore.setItem(keyVc, vcLatest);
						timeStore
								.setItem(keyLMTIndex,
										getLastModifiedTime(getCtrlHtmlPath()));
						timeStore
								.setItem(keyLMTFolder,
										getLastModifiedTime(getCtrlHtmlFolder()));

						// zip包下载更新完成
						if (jsState == LoadState.UNKNOWN) {
							dispatchAdAction(actionType);
						}
					}
				}
			} catch (Exception e) {
			}
			// Reached on both success and failure, so a later checkForUpdatingJS can start a new
			// update.
			jsUpdating = false;
		}
	}

	@JavascriptInterface
	public final void unZipHttpFileThread(final String strUrl,
			final String strCallback) {
		// While a download runs, further calls are ignored and their callbacks never fire.
		if (!downloading) {
			downloading = true;

			downloadThread = new Thread() {
				public final void run() {
					try {
						Object[] result = unZipAdFile(strUrl);
						boolean isSuccess = (Boolean) result[0];
						String strPath = String.valueOf(result[1]);
						// Produces a call such as cb(true, "<ad folder>/index.html"); on failure
						// the second argument is "unZip failed." or the exception message.
						String retString = strCallback + "(" + isSuccess
								+ ", \"" + strPath + "\")";

						if (webBridge != null) {
							webBridge.runScript(retString);
						}
					} catch (Exception e) {
					} finally {
						// The finally block clears the flag even after an exception, so requestAd
						// and later downloads are not blocked.
						downloading = false;
						downloadThread = null;
					}
				}
			};
			downloadThread.start();
		}
	}

	@JavascriptInterface
	public final String unZipHttpFile(String strUrl) {
		// Synchronous variant that runs on the bridge thread and returns "true:<index.html path>"
		// or "false:<reason>".
		Object[] result = unZipAdFile(strUrl);
		boolean isSuccess = (Boolean) result[0];
		String strPath = String.valueOf(result[1]);

		return isSuccess + ":" + strPath;
	}

	@JavascriptInterface
	public final boolean unZipLocalFile(String strFile, String strToFolder) {
		// Only the destination is checked against the slot's folder.
		if (!isInZipFolder(strToFolder)) {
			return false;
		}
		return SdkUtils.unzip(strFile, strToFolder);
	}

	@JavascriptInterface
	public final boolean isZipAdReady() {
		try {
			// Requires an unchanged control page and at least one usable ad; isAdValid(false)
			// stops at the first usable ad.
			if (isCtrlFileValid() && isAdValid(false))
				return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * The control page counts as valid only if client.html exists and both its last-modified time
	 * and its folder's time equal the values saved after the last successful update.
	 */
	private boolean isCtrlFileValid() {
		boolean exits = new File(getCtrlHtmlPath()).exists();

		String keyLMTIndex = ZIPJS_LMT_INDEX_KEY + adType;
		String keyLMTFolder = ZIPJS_LMT_FOLDER_KEY + adType;
		String storeLMTIndex = timeStore.getItem(keyLMTIndex);
		String currLMTIndex = getLastModifiedTime(getCtrlHtmlPath());
		String storeLMTFolder = timeStore.getItem(keyLMTFolder);
		String currLMTFolder = getLastModifiedTime(getCtrlHtmlFolder());
		// the stored timestamps differ once the files were changed outside the updater
		boolean bModified = (!storeLMTIndex.equals(currLMTIndex) 
				|| !storeLMTFolder.equals(currLMTFolder));
		boolean returnVal = exits && !bModified;
		return returnVal;
	}

	@JavascriptInterface
	public final boolean isAdValid(boolean checkAllAd) {
		boolean bRet = false;

		try {
			if (isDailyViewable(adSlotKey) || checkAllAd) {
				Map<String, String> adMap = adStore.getItemMap();

				for (String strKey : adMap.keySet()) {
					JSONObject adJson;
					try {
						// Records that are not JSON are skipped but not removed.
						adJson = new JSONObject(adMap.get(strKey));
					} catch (JSONException e) {
						continue;
					}

					// The query string is cut off so "…/a.zip?x=1" and "…/a.zip" share one folder
					// and one timestamp key.
					String strAdUrl = SdkUtils.optString(adJson, "url").split("\\?")[0];
					boolean bFileValid = isAdFileValid(strAdUrl);
					boolean bDateValid = isAdBetweenDate(adJson);
					boolean bTimeValid = isWithinTimeFrame(adJson);

					String adGroupId = SdkUtils.optLong(adJson, "adgroup_id") + "";
					String adId = SdkUtils.optLong(adJson, "ad_id") + "";
					double adId_limitView = limitViewGlobal ?
							SdkUtils.parseDoubleSafe(viewConfigStore.getItem("adId-" + adId))
							: SdkUtils.optDouble(adJson, "limit_view");
					double adGroup_limitView = limitViewGlobal ? 
							SdkUtils.parseDoubleSafe(viewConfigStore.getItem("adGroup-" + adGroupId))
							: SdkUtils.optDouble(adJson, "adgroup_limit_view");
					double adLimitWeight = SdkUtils.optDouble(adJson, "ad_limit_weight");
					
					// Each limit must be -1 (unlimited) or at least ad_limit_weight; e.g. weight
					// 1, group limit 3 and ad limit 0 gives false.
					boolean bViewAvailable = ((adGroup_limitView >= adLimitWeight 
							|| adGroup_limitView == -1)
							&& (adId_limitView >= adLimitWeight 
									|| adId_limitView == -1));

					boolean bSuccess = bFileValid && bDateValid && bTimeValid && bViewAvailable;

					// A record that fails only its time frame is kept and checked again on later
					// calls, while file, date or view failures remove it.
					if (!bFileValid || !bDateValid || !bViewAvailable) {
						adStore.removeItem(strKey);
					}

					if (bSuccess) {
						bRet = true;
						if (!checkAllAd) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return bRet;
	}

	@JavascriptInterface
	public final boolean isDailyViewable(String slotIdMd5) {
		boolean bRet = true;
		double dLimit = 0;
		double dSum = 0;

		try {
			String limitString = dailyViewGlobal ? viewConfigStore
					.getItem(WqKeyValueStore.DAILY_VIEW_LIMIT_KEY) : dailyViewStore
					.getItem(WqKeyValueStore.DAILY_VIEW_LIMIT_KEY);

			String sumString = dailyViewGlobal ? viewConfigStore
					.getItem(WqKeyValueStore.DAILY_VIEW_SUM_KEY) : dailyViewStore
					.getItem(WqKeyValueStore.DAILY_VIEW_SUM_KEY);

			JSONObject limitJson = new JSONObject(limitString);
			JSONObject sumJson = new JSONObject(sumString);

			dLimit = SdkUtils.optDouble(limitJson, slotIdMd5);

			String strLastTime = SdkUtils.optString(sumJson, "date");

			if (strLastTime.equals(SdkUtils.formatCurrentTime(3))) {
				dSum = SdkUtils.optDouble(sumJson, slotIdMd5);
			} else {
				if (dailyViewGlobal) {
					viewConfigStore.setItem(WqKeyValueStore.DAILY_VIEW_SUM_KEY, "{}");
				} else {
					dailyViewStore.setItem(WqKeyValueStore.DAILY_VIEW_SUM_KEY, "{}");
				}
			}

			if (dLimit != -1 && !(dSum < dLimit)) {
				bRet = false;
			}
		} catch (Exception e) {
		}
		return bRet;
	}

	/**
	 * time_frame holds [from, to] pairs compared inclusively with the current time as a number; a
	 * malformed pair is skipped, and a missing array gives false.
	 */
	private static boolean isWithinTimeFrame(JSONObject adJson) {
		try {
			long currentTime = SdkUtils.parseLongDigits(SdkUtils.formatCurrentTime(2));
			JSONArray arr = adJson.getJSONArray("time_frame");

			for (int i = 0; i < arr.length(); i++) {
				try {
					JSONArray arrTime = arr.getJSONArray(i);
					long fromTime = SdkUtils.parseLongDigits(arrTime.getString(0));
					long toTime = SdkUtils.parseLongDigits(arrTime.getString(1));
					if (fromTime <= currentTime && currentTime <= toTime) {
						return true;
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	@JavascriptInterface
	public final void removeInvalidAd(String strUrl) {
		String strPath = getZipAdFoler(strUrl);
		removeFolder(strPath);
	}

	@JavascriptInterface
	public final void removeFolder(final String strPath) {
		if (!isInZipFolder(strPath)) {
			return;
		}
		// Deletion runs on its own thread, so the call returns before the folder is gone.
		Thread thisThread = new Thread() {
			public final void run() {
				zipCache.deleteDir(strPath);
			}
		};
		thisThread.start();
	}

	@JavascriptInterface
	public final void checkForUpdatingJS(boolean valid, String type) {
		// A call made while an update is running is dropped, together with its action type.
		if (!jsUpdating) {
			jsUpdating = true;
			(new JsUpdateThread(valid, type)).start();
		}
	}

	/* not a page bridge: only the update thread, with the server's address, fills the script folder */
	public final boolean updatingJS(String strUrl, boolean bCheck) {
		boolean bRet = true;

		// An archive already in the cache is reused instead of being downloaded again, and the
		// result is unzipped into the js folder.
		if (!zipCache.isFileCached(strUrl)) {
			bRet = zipCache.writeCache(strUrl);
		}

		if (bRet) {
			String unZipfilePath = zipCache.readCache(strUrl);
			String descFolder = getCtrlHtmlFolder();
			bRet = SdkUtils.unzip(unZipfilePath, descFolder);
		}
		return bRet;
	}

	@JavascriptInterface
	public final String getAdType() {
		return adType + "";
	}

	@JavascriptInterface
	public final String getAdMode() {
		return adMode.toString();
	}

	protected final void showAd() {
		dispatchAdAction("show");
	}

	protected final void requestAd() {
		// Refuses while an ad download thread is active and only logs the refusal.
		if (!downloading) {
			zipCache.setDownloadEnabled(true);
			dispatchAdAction("get");
		} else {
			Log.e("mobileqm", "AD is already loading.");
		}
	}

	protected final void cancelAd() {
		// Stops the cache from downloading; requestAd turns it back on.
		zipCache.setDownloadEnabled(false);
	}

	private enum LoadState {
		UNKNOWN, LOADING, LOADED;
	}

	/**
	 * Runs on the UI thread under scriptLock and routes the action according to jsState.
	 */
	protected final void dispatchAdAction(final String action) {
		((Activity) context).runOnUiThread(new Runnable() {
			public final void run() {
				synchronized (scriptLock) {
				if (jsState == LoadState.LOADED) {
					String script = "mobileqmAdAction(\"" + action + "\");";
					webBridge.runScript(script);
				} else if (jsState == LoadState.LOADING) {
					String script = "mobileqmAdAction(\"" + action + "\");";
					pendingScript += ";" + script;
				} else {
					// The first action reaches the page through the "type" query of the file URL,
					// not through pendingScript.
					if (isCtrlFileValid()) {
						String script = "file://" + getCtrlHtmlPath() + "?type="
								+ action;
						adContainer.sendEvent(script);
						jsState = LoadState.LOADING;
					} else {
						// Passing false forces a download whatever the version; the update thread
						// re-dispatches the action if jsState is still UNKNOWN.
						checkForUpdatingJS(false, action);
					}
				}
				}
			}
		});
	}
	

	/**
	 * An ad's files are valid only when index.html exists and the folder's last-modified time
	 * equals the value stored in timeStore under the stripped URL.
	 */
	private boolean isAdFileValid(String strUrl) {
		boolean exits = new File(getAdHtmlPath(strUrl)).exists();
		String storedLMT = timeStore.getItem(strUrl);
		String currLMT = getLastModifiedTime(getZipAdFoler(strUrl));
		boolean bModified = (!currLMT.equals(storedLMT));
		boolean returnVal = exits && !bModified;

		return returnVal;
	}

	private static boolean isAdBetweenDate(JSONObject adJson) {
		long startDate = SdkUtils.parseLongDigits(SdkUtils.optString(adJson,
				"start_date"));
		long endDate = SdkUtils.parseLongDigits(SdkUtils
				.optString(adJson, "end_date"));
		long curDate = SdkUtils.parseLongDigits(SdkUtils
				.formatCurrentTime(3));

		// Both ends are inclusive, so an ad whose end_date is today still passes.
		boolean returnVal = startDate <= curDate && curDate <= endDate;

		return returnVal;
	}

	  /**
	   * Synchronized so the sync and async unzip calls on this controller run one at a time;
	   * returns {Boolean success, path or failure text}.
	   */
	  private synchronized Object[] unZipAdFile(String strUrl)
	  {
	    boolean isSuccess = false;
	    String strPath = "";
	    try
	    {
	      boolean bSuccess = true;
	      if (!this.zipCache.isFileCached(strUrl)) {
	        bSuccess = this.zipCache.writeCache(strUrl);
	      }
	      if (bSuccess) {
	        String unZipfilePath = this.zipCache.readCache(strUrl);
	        String descFolder = getZipAdFoler(strUrl);
	        isSuccess = SdkUtils.unzip(unZipfilePath, descFolder);
	      }
	      if (isSuccess) {
	        strPath = getAdHtmlPath(strUrl);
	      } else {
	        strPath = "unZip failed.";
	      }
	    }
	    catch (Exception e)
	    {
	      isSuccess = false;
	      strPath = String.valueOf(e.getMessage());
	    }
	    Object[] result = { Boolean.valueOf(isSuccess), strPath };
	    return result;
	  }
}

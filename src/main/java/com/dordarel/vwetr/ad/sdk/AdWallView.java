/*
 * Hosts ad web views in a layout, prepares them once four runtime permissions pass, and asks an
 * AdViewController to request ads for the stored slot and account key. State changes arrive as
 * integer codes through postMessage, closeAdView or showAdView, and the Handler processes them on
 * its own thread, updating visibility and calling the current AdStateListener. setAdEventListener
 * swaps in a listener that relays received, dismissed and failed events to an AdEventListener.
 * init must succeed before sendEvent, getAdView or the video methods have the slot, key and web
 * view array they rely on. A static entry point instead opens the ad wall in WebBrowserActivity.
 */
package com.dordarel.vwetr.ad.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.dordarel.vwetr.ad.sdk.base.AdRequestInfo;
import com.dordarel.vwetr.g.sdk.transfer.AdViewController;
import com.dordarel.vwetr.g.sdk.transfer.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AdWallView extends RelativeLayout {
	/**
	 * Filled on the first successful initWithPermissions and kept afterwards; index 2 is the ad
	 * view the handler shows and hides, and index 0 receives the video play and stop scripts.
	 */
	private AdWebView[] webViews = null;
	private AdEventListener eventListener = null;
	private AdStateListener viewCallback = null;
	private String adSlot = null;
	private String accountKey = null;
	private String sdkTag="mobileqm";
	private String sdkVersion="3.1.3";
	/**
	 * Starts true and is only touched through the package-private accessors below.
	 */
	private boolean refreshable = true;
	/**
	 * The no-argument Handler constructor ties it to the Looper of the thread that constructs the
	 * view, so every posted code, including the setVisibility calls, runs on that thread.
	 */
	private Handler messageHandler = new Handler() {
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			// Each listener call below is skipped while viewCallback is null, which holds until
			// setAdEventListener or setViewCallback runs.
			case 1002:
				if (viewCallback != null) {
					viewCallback.onReceived(false);
				}
				break;
			case 1101:
				// no action for this message
				break;
			case 1103:
				if (viewCallback != null) {
					viewCallback.onClose();
				}
				break;
			case 1006:
				// Shows the layout itself before telling the ad view it is visible.
				setVisibility(View.VISIBLE);
				if (webViews != null && webViews[2] != null) {
					webViews[2].setViewVisible(true);
				}
				break;
			case 1005:
				// The ad view is reported visible only if both this layout and its window are
				// VISIBLE; the layout's own visibility is left unchanged here.
				adRequester.reset();
				boolean shown = getVisibility() == View.VISIBLE
						&& getWindowVisibility() == View.VISIBLE;
				if (webViews != null && webViews[2] != null) {
					webViews[2].setViewVisible(shown);
				}
				if (viewCallback != null) {
					viewCallback.onDismiss();
				}
				break;
			case 1007:
				if (viewCallback != null) {
					viewCallback.onDismiss();
				}
				break;
			case 1009:
				if (viewCallback != null) {
					viewCallback.onReceived(true);
				}
				break;
			case 1003:
				if (viewCallback != null) {
					viewCallback.onFailed();
				}
				break;
			case 1008:
				if (viewCallback != null) {
					viewCallback.onPresent();
				}
				break;
			}
			// Every code, including ones with no case, also reaches Handler's default handling.
			super.handleMessage(msg);
		}
	};

	/**
	 * Installed by setAdEventListener. onReceived reports onWQAdReceived whatever the flag.
	 */
	private final AdStateListener defaultCallback = new AdStateListener() {

		@Override
		public final void onReceived(boolean ready) {
			if (eventListener != null) {
				eventListener.onWQAdReceived(AdWallView.this);
			}
		}

		@Override
		public final void onClose() {
		}

		@Override
		public final void onDismiss() {
			if (eventListener != null) {
				eventListener.onWQAdDismiss(AdWallView.this);
			}
		}

		@Override
		public final void onFailed() {
			if (eventListener != null) {
				eventListener.onWQAdFailed(AdWallView.this);
			}
		}

		@Override
		public final void onPresent() {
		}
	};

	/**
	 * Created as a field initializer with this, so it exists before any constructor body runs.
	 */
	private AdViewController adRequester = new AdViewController(this);

	public AdWallView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public AdWallView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdWallView(Context context) {
		super(context);
	}

	public static void openAdWall(Context context, String adSlot,
			String accountKey) {
		AdRequestInfo adRequestInfo = new AdRequestInfo(context, null);
		// When the network is inactive it logs and returns, and nothing is launched.
		if (!adRequestInfo.isNetworkActive()) {
			Log.e("mobileqm", "Can not open, please check your mobile network.");
			return;
		}
		adRequestInfo.setAdSlotAccountKey(adSlot, accountKey);
		String adReqInfoString = adRequestInfo.getReqInfosString();
		JSONObject adReqInfoJson = new JSONObject();
		try {
			// If the request string is not valid JSON, the exception is swallowed and the empty
			// object created above is used to build the URL.
			adReqInfoJson = new JSONObject(adReqInfoString);
		} catch (JSONException e) {
		}

		String urlLocal = SdkUtils.buildUrl(
				SdkUtils.localClientUrl, adReqInfoJson);

		// The browser opens the URL without a close control, with a loading indicator and zoom
		// off.
		Intent intent = new Intent(context, WebBrowserActivity.class);
		intent.putExtra("url", urlLocal);
		intent.putExtra("closeable", false);
		intent.putExtra("loading", true);
		intent.putExtra("zoom", false);
		context.startActivity(intent);
	}

	public void setAdEventListener(AdEventListener adListener) {
		this.eventListener = adListener;
		// Replaces any callback set earlier through setViewCallback.
		viewCallback = defaultCallback;
	}

	protected final void setViewCallback(AdStateListener viewCallback) {
		this.viewCallback = viewCallback;
	}

	final void setRefreshable(boolean refreshable) {
		this.refreshable = refreshable;
	}

	final boolean isRefreshable() {
		return this.refreshable;
	}

	public boolean init(String adSlot, String accountKey) {
		boolean initialized = initWithPermissions(adSlot, accountKey);
		// Runs even when initialization fails; sendEvent then does nothing unless an earlier
		// successful init left a slot and key behind.
		sendEvent(null);
		return initialized;
	}

	public void closeAdView() {
		messageHandler.sendEmptyMessage(1005);
		return;
	}

	public void showAdView() {
		messageHandler.sendEmptyMessage(1006);
		return;
	}

	protected final boolean initWithPermissions(String adSlot, String accountKey) {
		boolean initialized = false;
		try {
			Context context = getContext();
			// All four permissions must be granted; the && chain stops at the first missing one.
			boolean granted = (context
					.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED)
					&& (context
							.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED)
					&& (context
							.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED)
					&& (context
							.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED);
			
			if (granted) {
				this.adSlot = adSlot;
				this.accountKey = accountKey;
				// Web views are made only once, so a later init with a different slot reuses them
				// while still passing the new slot and key to the requester.
				if (this.webViews == null)
					this.webViews = this.adRequester.initWebViews(adSlot,
							accountKey);
				this.adRequester.setAccountKey(adSlot, accountKey);
				this.adRequester.sendPendingTrackings();
				initialized = true;
			} else {
				Log.e("mobileqm",
						"Please set the permissions READ_PHONE_STATE,ACCESS_WIFI_STATE,ACCESS_NETWORK_STATE,WRITE_EXTERNAL_STORAGE, or you are not able to get ads!!");
			}
		} catch (Exception e) {
			// Any exception here is logged and leaves initialized false, though fields assigned
			// before it stay changed.
			Log.e("mobileqm", "WQAdView initialize exception");
			e.printStackTrace();
		}
		return initialized;
	}

	protected final void sendEvent(String eventString) {
		if ((this.accountKey == null) || (this.adSlot == null))
			return;
		this.adRequester.requestAd(eventString, this.adSlot, this.accountKey,
				this.sdkTag,this.sdkVersion);
	}

	protected final AdWebView getAdView() {
		// Expects init to have filled webViews; before that the array is null.
		return this.webViews[2];
	}

	protected final boolean shouldRequestAd() {
		// Requests are wanted only while the view is visible and the requester does not find it
		// covered.
		return (this.isAdVisible())
				&& (!this.adRequester.isViewCovered(this));
	}

	protected final boolean isAdVisible() {
		return (this.hasWindowFocus())
				&& (this.getWindowVisibility() == View.VISIBLE)
				&& (this.adRequester.isViewVisible(this));
	}

	protected final void postMessage(int what) {
		messageHandler.sendEmptyMessage(what);
	}

	final void pauseAdVideo() {
		// Index 0 is checked for null, but the array itself must already exist.
		if (this.webViews[0] != null)
			this.webViews[0].runScript("stopPlayVideo();");
	}

	final void resumeVideo() {
		if (this.webViews[0] != null)
			this.webViews[0].runScript("startPlayVideo();");
	}
}

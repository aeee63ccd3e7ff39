/*
 * Builds and drives an ad slot hosted in an AdWallView. initWebViews must run first: it creates
 * three AdWebViews (two display views that start GONE and a one-pixel invisible page view at index
 * 2) and exposes the bridge objects to their JavaScript under fixed names. requestAd then chooses
 * which page the hidden view loads, and sendPendingTrackings flushes stored tracking and failed
 * reports on a background thread. isViewVisible and isViewCovered test the ad against the screen
 * and its ancestors, using tolerances read from the AdWebBridge, so they also need initWebViews
 * first. createLogoButton is static and only builds the corner badge.
 */
package com.dordarel.vwetr.g.sdk.transfer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.webkit.URLUtil;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.dordarel.vwetr.ad.sdk.AdWallView;
import com.dordarel.vwetr.ad.sdk.AdWebBridge;
import com.dordarel.vwetr.ad.sdk.AdWebView;
import com.dordarel.vwetr.ad.sdk.base.AdRequestInfo;
import com.dordarel.vwetr.ad.sdk.base.FailUrlStore;
import com.dordarel.vwetr.ad.sdk.base.HttpRequestBridge;
import com.dordarel.vwetr.ad.sdk.base.NotifyBridge;
import com.dordarel.vwetr.ad.sdk.base.SdCardCache;
import com.dordarel.vwetr.ad.sdk.base.TrackReporter;
import com.dordarel.vwetr.ad.sdk.base.WqKeyValueStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class AdViewController {

	private Context context;
	private AdWallView sdk;
	private WindowManager windowManager;
	/**
	 * Captured once at construction; isViewVisible reads fresh metrics on each call instead, so a
	 * later rotation or resize is reflected there.
	 */
	private DisplayMetrics displayMetrics;
	/**
	 * These bridge fields stay null until initWebViews runs, so setAccountKey, requestAd,
	 * sendPendingTrackings and the visibility checks throw NullPointerException if called before
	 * it.
	 */
	private AdRequestInfo requestInfoController;
	private FailUrlStore resendInfoController;
	private WqKeyValueStore keyValueController;
	private AdWebBridge animationController;
	private SdCardCache sdCardController;
	private HttpRequestBridge httpController;
	private TrackReporter trackingController;
	private NotifyBridge adMonitorController;

	public AdViewController(AdWallView sdkView) {
		context = sdkView.getContext();
		sdk = sdkView;
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
	}

	private AdWebView[] webViews = null;

	/**
	 * Removes every existing child of the sdk view first, so a second call drops the old web views
	 * and builds fresh bridges. slotId and accKey reach only the TrackReporter here, and requestAd
	 * sets them again on both bridges.
	 */
	public final AdWebView[] initWebViews(String slotId, String accKey) {
		sdk.removeAllViews();
		webViews = new AdWebView[3];
		webViews[2] = new AdWebView(context); // webpage, invisible
		webViews[0] = new AdWebView(context, webViews[2]);
		webViews[1] = new AdWebView(context, webViews[2]);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// A 1x1 size, together with INVISIBLE rather than GONE, keeps the page view attached and
		// laid out while it shows nothing.
		LayoutParams layoutParams2 = new LayoutParams(1, 1);
		sdk.addView(webViews[0], layoutParams);
		sdk.addView(webViews[1], layoutParams);
		sdk.addView(webViews[2], layoutParams2);
		webViews[0].setVisibility(View.GONE);
		webViews[1].setVisibility(View.GONE);
		webViews[2].setVisibility(View.INVISIBLE);
		requestInfoController = new AdRequestInfo(context, webViews[2]);
		resendInfoController = new FailUrlStore(context);
		keyValueController = new WqKeyValueStore(webViews[2], context);
		animationController = new AdWebBridge(webViews, sdk);
		sdCardController = new SdCardCache(webViews[2], context);
		httpController = new HttpRequestBridge(context, webViews[2]);
		trackingController = new TrackReporter(context, webViews[2], slotId,
				accKey);
		adMonitorController = new NotifyBridge(context);
		// These names are the JavaScript globals the loaded pages call, so renaming one breaks
		// those pages. The page view gets all eight bridges, while the two display views get only
		// five: animation, SD card, request info, tracking and monitor.
		webViews[2].addJavascriptInterface(requestInfoController,
				"WQRequestInfoControllerBridge");
		webViews[2].addJavascriptInterface(resendInfoController,
				"WQResendInfoControllerBridge");
		webViews[2].addJavascriptInterface(keyValueController,
				"WQKeyValueControllerBridge");
		webViews[2].addJavascriptInterface(animationController,
				"WQAnimationControllerBridge");
		webViews[2].addJavascriptInterface(sdCardController,
				"WQSDCardControllerBridge");
		webViews[2].addJavascriptInterface(httpController,
				"WQHttpControllerBridge");
		webViews[2].addJavascriptInterface(trackingController,
				"WQTrackingInfoControllerBridge");
		webViews[2].addJavascriptInterface(adMonitorController,
				"WQAdMonitorControllerBridge");
		webViews[0].addJavascriptInterface(animationController,
				"WQAnimationControllerBridge");
		webViews[1].addJavascriptInterface(animationController,
				"WQAnimationControllerBridge");
		webViews[0].addJavascriptInterface(sdCardController,
				"WQSDCardControllerBridge");
		webViews[1].addJavascriptInterface(sdCardController,
				"WQSDCardControllerBridge");
		webViews[0].addJavascriptInterface(requestInfoController,
				"WQRequestInfoControllerBridge");
		webViews[1].addJavascriptInterface(requestInfoController,
				"WQRequestInfoControllerBridge");
		webViews[0].addJavascriptInterface(trackingController,
				"WQTrackingInfoControllerBridge");
		webViews[1].addJavascriptInterface(trackingController,
				"WQTrackingInfoControllerBridge");
		webViews[0].addJavascriptInterface(adMonitorController,
				"WQAdMonitorControllerBridge");
		webViews[1].addJavascriptInterface(adMonitorController,
				"WQAdMonitorControllerBridge");
		return webViews;

	}

	/**
	 * Clears only the two display views and leaves the page view's content loaded; the null check
	 * lets this run before initWebViews without throwing.
	 */
	public final void reset() {
		if (webViews != null) {
			webViews[0].clearView();
			webViews[1].clearView();
		}
		System.gc();
		sdk.setVisibility(View.GONE);
	}

	public final void setAccountKey(String slotId, String accKey) {
		requestInfoController.setAdSlotAccountKey(slotId, accKey);
		trackingController.setAdSlotAccountKey(slotId, accKey);
	}

	/**
	 * Logs the SDK info, stores the keys, then picks one page for the hidden view. A valid testUrl
	 * always wins. If either the stored next URL or its expiry is empty, the local page loads.
	 * Otherwise the expiry is compared with now in the "yyyy-MM-dd HH:mm:ss" format: an expiry an
	 * hour ahead gives 3600000 and keeps the stored URL, while one a second past gives -1000 and
	 * loads the remote client.
	 */
	public final void requestAd(String testUrl, String slotId, String accKey,
			String apiVersionName, String pubVersionNo) {
		Map<String, String> adSdkInfoMap = new HashMap<String, String>();
		adSdkInfoMap.put("WQSDK", "3.1.3, 20140219");
		adSdkInfoMap.put("platform", apiVersionName + ", " + pubVersionNo);
		adSdkInfoMap.put("NetworkType", requestInfoController
				.getConnectionType());
		adSdkInfoMap.put("isNetworkActive", requestInfoController
				.isNetworkActive() + "");
		JSONObject adSdkInfoJson = new JSONObject(adSdkInfoMap);
		Log.i("mobileqm", "Start requesting ad." + "\r\n"
				+ adSdkInfoJson.toString());
		requestInfoController.setAdSlotAccountKey(slotId, accKey);
		requestInfoController.setSdkSrc(apiVersionName, pubVersionNo);
		trackingController.setAdSlotAccountKey(slotId, accKey);
		if (URLUtil.isValidUrl(testUrl)) {
			webViews[2].loadUrl(testUrl);
			return;
		}
		String nextClientHtmlUrl = keyValueController.getNextClientHtmlUrl();
		String nextClientHtmlExpireTime = keyValueController
				.getNextClientHtmlExpireTime();
		if (nextClientHtmlUrl.equals("") || nextClientHtmlExpireTime.equals("")) {
			webViews[2].loadUrl(SdkUtils.localAndroidUrl);
			return;
		} else {
			// dateDiffMillis returns 0 when either string fails to parse, so an unparsable expiry
			// counts as not expired and the stored URL loads.
			long expireTimeMillis = SdkUtils.dateDiffMillis(0,
					SdkUtils.formatCurrentTime(0), nextClientHtmlExpireTime);
			if (expireTimeMillis >= 0) {
				webViews[2].loadUrl(nextClientHtmlUrl);
				return;
			} else {
				webViews[2].loadUrl(SdkUtils.remoteClientUrl);
				return;
			}
		}
	}

	/**
	 * Does nothing when the network is inactive. Any exception from sendTrackings is swallowed and
	 * also skips resendFailInfos, because both calls share one try block.
	 */
	public final void sendPendingTrackings() {
		if (requestInfoController.isNetworkActive()) {
			new Thread() {
				@Override
				public final void run() {
					try {
						trackingController.sendTrackings();
						resendInfoController.resendFailInfos();
					} catch (Exception ex) {
					}
				}
			}.start();
		}
	}

	/**
	 * Adds a padded container holding the close or logo icon plus a mark image to adView, and
	 * returns the icon button so the caller can attach the click action. The size set depends on
	 * the shorter screen side: at 160 dpi or below with that side at most 320 px, it uses icon 25
	 * and mark 61x18; otherwise it uses icon 37 and mark 91x27. For example, 480x800 at 240 dpi
	 * gets the larger set.
	 */
	public static Button createLogoButton(Context context,
			boolean useCloseIcon, ViewGroup adView) {
		final RelativeLayout markLayout;
		final Button logoButton;
		String iconFile;
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		if (useCloseIcon) {
			iconFile = "mobileqm_close.png";
		} else {
			iconFile = "mobileqm_logo.png";
		}
		int widthPixels, heightPixels, paddingPixels;
		if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
			widthPixels = displayMetrics.widthPixels;
		} else {
			widthPixels = displayMetrics.heightPixels;
		}
		if ((displayMetrics.densityDpi <= 160) && (widthPixels <= 320)) {
			heightPixels = 25;
			widthPixels = 61;
			paddingPixels = 18;

		} else {
			// After this branch, heightPixels is the square icon size, while widthPixels and
			// paddingPixels are the mark's width and height, not screen values.
			widthPixels = 91;
			paddingPixels = 27;
			heightPixels = 37;
		}
		RelativeLayout containerLayout = new RelativeLayout(context);
		containerLayout.setLayoutParams(new LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		logoButton = new Button(context);
		logoButton.setBackgroundDrawable(new BitmapDrawable(SdkUtils
				.loadAssetBitmap(context, iconFile)));
		logoButton.setLayoutParams(new ViewGroup.LayoutParams(heightPixels,
				heightPixels));
		markLayout = new RelativeLayout(context);
		markLayout.setLayoutParams(new LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, heightPixels));
		markLayout.setVerticalGravity(Gravity.CENTER);
		final Button markButton = new Button(context);
		markButton.setBackgroundDrawable(new BitmapDrawable(SdkUtils
				.loadAssetBitmap(context, "mobileqm_mark.png")));
		markButton.setLayoutParams(new ViewGroup.LayoutParams(widthPixels,
				paddingPixels));
		markLayout.addView(markButton);
		// Left padding of icon size minus 4 places the mark just right of the icon, overlapping it
		// by 4 px. The icon is added afterwards, so it draws on top of the mark.
		markLayout.setPadding(heightPixels - 4, 0, 0, 0);
		containerLayout.addView(markLayout);
		containerLayout.addView(logoButton);
		containerLayout.setPadding(8, 8, 8, 8);
		adView.addView(containerLayout);
		// Taps anywhere in the padded container are forwarded to the icon button, so one click
		// listener on the returned button handles both.
		containerLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				logoButton.performClick();
			}
		});
		// Moves the mark left by its own full width, sliding it in under the icon.
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				-1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				0);
		translateAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public final void onAnimationStart(Animation animation) {
			}

			@Override
			public final void onAnimationRepeat(Animation animation) {
			}

			@Override
			public final void onAnimationEnd(Animation animation) {
				markLayout.setVisibility(View.GONE);
			}
		});
		// The slide waits 1 s and lasts 2.5 s. fillAfter holds the end position until
		// onAnimationEnd sets the mark's layout to GONE.
		translateAnimation.setStartOffset(1000);
		translateAnimation.setDuration(2500);
		translateAnimation.setFillAfter(true);
		markButton.startAnimation(translateAnimation);
		return logoButton;
	}

	/**
	 * Returns true only when the view itself is VISIBLE and its window position lies inside the
	 * screen, widened by cutLimit[0] on each side horizontally and cutLimit[1] vertically. The top
	 * edge is the content view's top rather than 0. For example, with a 480 px screen, cutLimit[0]
	 * of 10 and a 300 px ad, x of 190 passes (490 <= 490) and x of 191 fails.
	 */
	public final boolean isViewVisible(View adView) {

		int screenWidth, screenHeight;
		int adWidth, adHeight;
		int topMargin;
		int[] absOffset;
		int absOffsetX, absOffsetY;
		boolean adVisibility;

		WindowManager currentWindowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics currentMetrics = new DisplayMetrics();
		currentWindowManager.getDefaultDisplay().getMetrics(currentMetrics);
		screenWidth = currentMetrics.widthPixels;
		screenHeight = currentMetrics.heightPixels;
		adWidth = adView.getMeasuredWidth();
		adHeight = adView.getMeasuredHeight();
		// The context is cast to Activity, so a controller built from a non-Activity context
		// throws ClassCastException here.
		topMargin = ((Activity) context).findViewById(android.R.id.content)
				.getTop();
		absOffset = new int[2];
		adView.getLocationInWindow(absOffset);
		absOffsetX = absOffset[0];
		absOffsetY = absOffset[1];

		int[] cutLimit = animationController.getCutLimit();

		adVisibility = (adView.getVisibility() == View.VISIBLE);
		boolean result = (adVisibility
				&& (0 - cutLimit[0] <= absOffsetX)
				&& (absOffsetX + adWidth <= screenWidth + cutLimit[0])
				&& (topMargin - cutLimit[1] <= absOffsetY) && (absOffsetY
				+ adHeight <= screenHeight + cutLimit[1]));

		return result;
	}

	/**
	 * Reports covered when the ad is translucent, has no on-screen rect, or is clipped by more
	 * than cutLimit. It then climbs the ancestors and reports covered on any ancestor that is not
	 * VISIBLE or is translucent, or on any visible later sibling that overlaps it beyond
	 * coverLimit. Alpha is checked only on Honeycomb and later.
	 */
	@SuppressLint("NewApi")
	public final boolean isViewCovered(View adView) {
		int[] coverLimit = animationController.getCoverLimit();
		int[] cutLimit = animationController.getCutLimit();
		boolean isTransparent = false;
		int sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
			isTransparent = adView.getAlpha() < 1;
		}

		Rect globalAdviewRect = new Rect();
		boolean adGlobalVisible = adView.getGlobalVisibleRect(globalAdviewRect);
		// The clipped amount is measured size minus visible size. For example, a 300 px wide ad
		// showing 280 px is cut by 20, which fails a cutLimit[0] of 10.
		boolean adNotCutLeftRight = ((adView.getMeasuredWidth() - (globalAdviewRect.right - globalAdviewRect.left)) <= cutLimit[0]);
		boolean adNotCutTopBottom = ((adView.getMeasuredHeight() - (globalAdviewRect.bottom - globalAdviewRect.top)) <= cutLimit[1]);

		View refView = adView;
		if ((isTransparent) || (!adGlobalVisible) || (!adNotCutLeftRight)
				|| (!adNotCutTopBottom)) {
			return true;
		}

		while (refView.getParent() instanceof ViewGroup) {
			ViewGroup richParent = (ViewGroup) refView.getParent();
			isTransparent = false;
			if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
				isTransparent = richParent.getAlpha() < 1;
			}
			if ((richParent.getVisibility() != View.VISIBLE) || (isTransparent)) {
				return true;
			}
			// Only these layouts let siblings overlap, and only children after the current branch
			// draw above it, so the scan starts at currentChild + 1.
			if (richParent instanceof RelativeLayout
					|| (richParent instanceof FrameLayout)
					|| (richParent instanceof AbsoluteLayout)) {
				int currentChild = richParent.indexOfChild(refView);
				for (int i = currentChild + 1; i < richParent.getChildCount(); i++) {
					Rect adRect = new Rect();
					boolean covered = false;
					// The ad rect is fetched again for each sibling because intersect below
					// overwrites it.
					adView.getGlobalVisibleRect(adRect);
					View mightCovered = richParent.getChildAt(i);
					Rect mightCoveredRect = new Rect();
					mightCovered.getGlobalVisibleRect(mightCoveredRect);
					// intersect shrinks adRect to the overlap, so the size test below measures the
					// overlap. For example, a 5x200 overlap with coverLimit {10, 10} has width <=
					// 10 and is ignored.
					covered = (adRect.intersect(mightCoveredRect));
					if ((adRect.right - adRect.left) <= coverLimit[0]
							|| (adRect.bottom - adRect.top) <= coverLimit[1]) {
						covered = false;
					}
					if ((mightCovered.getVisibility() == View.VISIBLE)
							&& (covered)) {
						return true;
					}
				}
			}
			refView = richParent;
		}
		return false;
	}

}

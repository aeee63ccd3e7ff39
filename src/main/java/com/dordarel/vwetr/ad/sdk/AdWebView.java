package com.dordarel.vwetr.ad.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

/**
 * The SDK's ad web view: either a page of its own (the hidden controller page, the in-app
 * browser) or a display view that reports to a controller page.
 */
public class AdWebView extends WebView {

	public enum State {
		DEFAULT, EXPANDED
	}

	public enum PlaybackType {
		PLAY_AUDIO, PLAY_VIDEO
	}

	private final AdWebView controller;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String onloadCallback = null;
	private boolean changeable = true;
	private State state = State.DEFAULT;
	private boolean stateLocked = false;

	public AdWebView(Context context) {
		this(context, null);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public AdWebView(Context context, AdWebView controller) {
		super(context);
		this.controller = controller;
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				onPageLoaded();
			}
		});
	}

	/**
	 * Runs the script in this view's page on the main thread, whatever thread calls it. A
	 * javascript: URL is percent-decoded, so each '%' is sent as "%25" to reach the script as is.
	 */
	public void runScript(final String script) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				loadUrl("javascript:" + script.replace("%", "%25"));
			}
		});
	}

	/**
	 * Sizes the view (a negative value leaves that side as it is), remembers the callback that
	 * onPageLoaded runs once, and loads the URL.
	 */
	public void loadUrl(String url, String onloadCallback, int width, int height) {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null) {
			if (width >= 0) {
				params.width = width;
			}
			if (height >= 0) {
				params.height = height;
			}
			setLayoutParams(params);
		}
		this.onloadCallback = onloadCallback;
		loadUrl(url);
	}

	public void onPageLoaded() {
		if (onloadCallback == null || onloadCallback.length() == 0) {
			return;
		}
		String callback = onloadCallback;
		onloadCallback = null;
		(controller != null ? controller : this).runScript(callback + "();");
	}

	public void setViewVisible(boolean visible) {
		runScript("mobileqmViewVisible(" + visible + ");");
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public void makeTransparent() {
		setBackgroundColor(Color.TRANSPARENT);
	}

	/** Type 1 (in) makes the view visible before animating; type 2 (out) only animates. */
	public void playAnimation(Animation animation, int type) {
		if (type == 1) {
			setVisibility(View.VISIBLE);
		}
		startAnimation(animation);
	}

	public void setChangeable(boolean changeable) {
		this.changeable = changeable;
	}

	public boolean isCanChangeable() {
		return changeable;
	}

	public String getState() {
		return state.toString().toLowerCase(Locale.getDefault());
	}

	public boolean isStateLocked() {
		return stateLocked;
	}
}

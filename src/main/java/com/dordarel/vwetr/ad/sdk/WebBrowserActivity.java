package com.dordarel.vwetr.ad.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.dordarel.vwetr.ad.sdk.base.SdCardCache;
import com.dordarel.ads.ad.sdk.core.transfer.ProgressChromeClient;
import com.dordarel.vwetr.g.sdk.transfer.SdkUtils;

import java.net.URLDecoder;

public class WebBrowserActivity extends Activity {
	/**
	 * Most recently created instance, set in onCreate; closeActivity finishes it, and onDestroy
	 * clears it only when it still points at the instance being destroyed.
	 */
	private static Activity currentActivity;
	// 控件
	private RelativeLayout rootLayout;
	private LinearLayout bottomBar;
	private ProgressBar progressBar;

	/**
	 * Full-screen white layer holding the loading, error and retry/back views; it is attached only
	 * when the loading extra is true, and setPageState(0) hides it.
	 */
	private RelativeLayout statusOverlay;
	private RelativeLayout loadingView;
	private RelativeLayout errorView;

	private ImageView retryButton;
	private ImageView backButton;

	private RotateAnimation loadingAnimation;

	// webkit
	private AdWebView webView;
	private ImageView goBackButton;
	private ImageView goForwardButton;

	/**
	 * WebView errors since the last Retry; while above zero, onPageFinished and the timeout
	 * runnable leave the error overlay in place.
	 */
	private int errorCount = 0;
	/**
	 * Created with the activity on the UI thread, so the delayed timeout and retry runnables run
	 * there and may touch views.
	 */
	private Handler handler = new Handler();

	/**
	 * Page's pending file-chooser callback, held until onActivityResult answers request 520 and
	 * then cleared.
	 */
	private ValueCallback<Uri> fileChooserCallback;

	/**
	 * Pixels per dp from the default display, used to turn every size below into pixels; at
	 * density 2.0 the 45 dp toolbar becomes 90 px.
	 */
	private float density = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView near the end of this method; requesting a window feature
		// after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		currentActivity = this;

		Intent intent = getIntent();
		// 读取参数
		String url = intent.getStringExtra("url");

		// Each option falls back to a default when the extra is missing: toolbar, status bar,
		// progress bar, scroll bars and zoom on, transparency and the loading overlay off,
		// orientation -1 meaning leave it unchanged.
		boolean closeable = intent.getBooleanExtra("closeable", true);
		boolean statusBar = intent.getBooleanExtra("statusBar", true);
		boolean progressBar = intent.getBooleanExtra("progressBar", true);
		boolean scrollBar = intent.getBooleanExtra("scrollBar", true);
		boolean transparent = intent.getBooleanExtra("transparent", false);
		boolean zoom = intent.getBooleanExtra("zoom", true);
		boolean loading = intent.getBooleanExtra("loading", false);
		int orientation = intent.getIntExtra("orientation", -1);

		WindowManager windowManager = getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics();
		Display display = windowManager.getDefaultDisplay();
		display.getMetrics(outMetrics);
		density = outMetrics.density;

		// 创建布局
		rootLayout = new RelativeLayout(this);
		rootLayout.setBackgroundColor(Color.WHITE);
		rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		// 创建进度条
		float[] outerRadii = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };
		float[] innerRadii = null;
		ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerRadii,
				null, innerRadii));
		shapeDrawable.getPaint().setColor(Color.parseColor("#FF881A"));
		ClipDrawable clipDrawable = new ClipDrawable(shapeDrawable,
				Gravity.LEFT, ClipDrawable.HORIZONTAL);

		ProgressBar pb = new ProgressBar(this, null,
				android.R.attr.progressBarStyleHorizontal);
		pb.setIndeterminate(false);
		pb.setMax(100);
		pb.setProgressDrawable(clipDrawable);
		pb.setBackgroundDrawable(getResources().getDrawable(
				android.R.drawable.progress_horizontal));
		this.progressBar = pb;
		// 3 dp tall and full width; with no position rule it sits at the top of rootLayout.
		this.progressBar.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, Math.round(3 * density)));

		// 底部工具栏高度，不可关闭时为0
		int bottomBarHeight = closeable ? Math.round(45 * density) : 0;

		RelativeLayout.LayoutParams wvLp = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Bottom margin equal to the toolbar height keeps page content out from under the bar;
		// when closeable is false both are 0.
		wvLp.bottomMargin = bottomBarHeight;
		AdWebView wvBrowser = new AdWebView(this);
		wvBrowser.setBackgroundColor(Color.WHITE);
		wvBrowser.setWebChromeClient(this.chromeClient);
		wvBrowser.setWebViewClient(this.webClient);
		wvBrowser.setScrollContainer(true);
		wvBrowser.setVerticalScrollBarEnabled(true);
		wvBrowser.setHorizontalScrollBarEnabled(true);
		wvBrowser.setHorizontalScrollbarOverlay(true);
		wvBrowser.setVerticalScrollbarOverlay(true);
		wvBrowser.getSettings().setSupportZoom(true);
		wvBrowser.getSettings().setBuiltInZoomControls(true);
		// On-screen zoom buttons are hidden only from Honeycomb on, where setDisplayZoomControls
		// exists; pinch zoom stays enabled either way.
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			wvBrowser.getSettings().setDisplayZoomControls(false);
		}
		this.webView = wvBrowser;
		this.webView.setLayoutParams(wvLp);

		LinearLayout barLayout = new LinearLayout(this);
		barLayout.setBackgroundDrawable(new BitmapDrawable(SdkUtils
				.loadAssetBitmap(this, "mobileqm_bottombg.png")));
		barLayout.setOrientation(LinearLayout.HORIZONTAL);

		// Only the two history buttons get different first and second assets, so only they change
		// look when setEnabled toggles them.
		StateListDrawable lastPageStateList = this
				.createButtonStateDrawable("mobileqm_preview_off.png",
						"mobileqm_preview_n.png", "mobileqm_preview_p.png");
		StateListDrawable nextPageStateList = this.createButtonStateDrawable(
				"mobileqm_next_off.png", "mobileqm_next_n.png",
				"mobileqm_next_p.png");
		StateListDrawable refreshStateList = this.createButtonStateDrawable(
				"mobileqm_refresh_n.png", "mobileqm_refresh_n.png",
				"mobileqm_refresh_p.png");
		StateListDrawable openBrowserStateList = this
				.createButtonStateDrawable("mobileqm_out_n.png",
						"mobileqm_out_n.png", "mobileqm_out_p.png");
		StateListDrawable closeStateList = this.createButtonStateDrawable(
				"mobileqm_exit_n.png", "mobileqm_exit_n.png",
				"mobileqm_exit_p.png");

		ImageView lastPageButton = this.createToolbarButton();
		lastPageButton.setImageDrawable(lastPageStateList);
		// Ids 1 to 7 set here and on the retry/back buttons are the cases clickListener switches
		// on; changing one means changing the other.
		lastPageButton.setId(1);
		// Back and forward start disabled and are re-enabled from the WebView history in
		// onPageFinished.
		lastPageButton.setEnabled(false);

		ImageView nextPageButton = this.createToolbarButton();
		nextPageButton.setImageDrawable(nextPageStateList);
		nextPageButton.setId(2);
		nextPageButton.setEnabled(false);

		ImageView refreshButton = this.createToolbarButton();
		refreshButton.setImageDrawable(refreshStateList);
		refreshButton.setId(4);

		ImageView openBrowserButton = this.createToolbarButton();
		openBrowserButton.setImageDrawable(openBrowserStateList);
		openBrowserButton.setId(5);

		ImageView closeButton = this.createToolbarButton();
		closeButton.setImageDrawable(closeStateList);
		closeButton.setId(3);

		goBackButton = lastPageButton;
		goForwardButton = nextPageButton;

		barLayout.addView(lastPageButton);
		barLayout.addView(nextPageButton);
		barLayout.addView(refreshButton);
		barLayout.addView(openBrowserButton);
		barLayout.addView(closeButton);

		this.bottomBar = barLayout;
		this.bottomBar.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, bottomBarHeight));
		((LayoutParams) this.bottomBar.getLayoutParams())
				.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// Order of addView sets drawing order: the progress bar is drawn over the page, and the
		// status overlay, added later, covers everything.
		this.rootLayout.addView(this.webView);
		this.rootLayout.addView(this.bottomBar);

		if (!closeable) {
			this.bottomBar.setVisibility(View.GONE);
		}

		if (progressBar) {
			this.rootLayout.addView(this.progressBar);
		}

		if (!statusBar) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		if (!scrollBar) {
			this.webView.setVerticalScrollBarEnabled(false);
			this.webView.setHorizontalScrollBarEnabled(false);
			this.webView.setHorizontalScrollbarOverlay(false);
			this.webView.setVerticalScrollbarOverlay(false);
		}

		if (transparent) {
			// Window, root layout and WebView backgrounds all have to be transparent for whatever
			// is behind the activity to show through.
			getWindow()
					.setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
			this.rootLayout.setBackgroundColor(Color.TRANSPARENT);
			this.webView.setBackgroundColor(Color.TRANSPARENT);
		}

		if (!zoom) {
			this.webView.getSettings().setSupportZoom(false);
			this.webView.getSettings().setBuiltInZoomControls(false);
		}

		if (orientation != -1) {
			this.setRequestedOrientation(orientation);
		}

		// Overlay sizes in dp: a 126x200 panel, 90x30 buttons, 5 and 7 dp gaps. At density 2.0 the
		// panel is 252x400 px and each button 180x60 px.
		int sw = Math.round(126 * density);
		int sh = Math.round(200 * density);
		int bw = Math.round(90 * density);
		int bh = Math.round(30 * density);
		int b2sh = Math.round(5 * density);
		int b2s2h = Math.round(7 * density);

		// Loading界面
		ImageView background = new ImageView(this);
		background.setBackgroundDrawable(new BitmapDrawable(SdkUtils
				.loadAssetBitmap(this, "mobileqm_loading_tip.png")));
		background.setLayoutParams(new LayoutParams(sw, sh));

		ImageView circle = new ImageView(this);
		circle.setBackgroundDrawable(new BitmapDrawable(SdkUtils
				.loadAssetBitmap(this, "mobileqm_loading_circle.png")));
		// One full turn around the image centre every 3 seconds at constant speed, repeating
		// indefinitely.
		this.loadingAnimation = new RotateAnimation(0.0f, 359.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		this.loadingAnimation.setInterpolator(new LinearInterpolator());
		this.loadingAnimation.setDuration(3000);
		this.loadingAnimation.setRepeatCount(Animation.INFINITE);
		circle.startAnimation(this.loadingAnimation);
		circle.setLayoutParams(new LayoutParams(sw, sw));

		RelativeLayout loadingLayout = new RelativeLayout(this);
		loadingLayout.setLayoutParams(new LayoutParams(sw, sh));
		loadingLayout.addView(background);
		loadingLayout.addView(circle);
		this.loadingView = loadingLayout;

		ImageView error = new ImageView(this);
		error.setBackgroundDrawable(new BitmapDrawable(SdkUtils
				.loadAssetBitmap(this, "mobileqm_loading_fail.png")));
		error.setLayoutParams(new LayoutParams(sw, sh));

		RelativeLayout errorLayout = new RelativeLayout(this);
		errorLayout.setLayoutParams(new LayoutParams(sw, sh));
		errorLayout.addView(error);
		// Error image starts hidden; setPageState(3) swaps it in for the loading image.
		errorLayout.setVisibility(View.GONE);
		this.errorView = errorLayout;

		StateListDrawable retryStateList = this.createButtonStateDrawable(
				"mobileqm_retry_n.png", "mobileqm_retry_n.png",
				"mobileqm_retry_p.png");
		StateListDrawable backStateList = this.createButtonStateDrawable(
				"mobileqm_back_n.png", "mobileqm_back_n.png",
				"mobileqm_back_p.png");

		retryButton = new ImageView(this);
		// Retry and back start hidden; setPageState shows back on timeout and both on error.
		retryButton.setVisibility(View.GONE);
		retryButton.setId(6);
		retryButton.setOnClickListener(clickListener);
		retryButton.setImageDrawable(retryStateList);
		LinearLayout.LayoutParams retryLp = new LinearLayout.LayoutParams(bw, bh);
		retryButton.setLayoutParams(retryLp);

		backButton = new ImageView(this);
		backButton.setVisibility(View.GONE);
		backButton.setId(7);
		backButton.setOnClickListener(clickListener);
		backButton.setImageDrawable(backStateList);
		LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(bw, bh);
		backLp.topMargin = b2s2h;
		backButton.setLayoutParams(backLp);

		LinearLayout buttonLayout = new LinearLayout(this);
		buttonLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams bllp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Button column sits 5 dp above the panel bottom, centred, so it overlays the lower part
		// of the loading or error image.
		bllp.bottomMargin = b2sh;
		bllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bllp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		buttonLayout.setLayoutParams(bllp);
		buttonLayout.addView(retryButton);
		buttonLayout.addView(backButton);

		RelativeLayout reloadLayout = new RelativeLayout(this);
		reloadLayout.setLayoutParams(new RelativeLayout.LayoutParams(sw, sh));
		reloadLayout.addView(buttonLayout);

		RelativeLayout rlayout = new RelativeLayout(this);
		// Container height adds two button heights to the panel: at density 2.0 that is 400 + 2*60
		// = 520 px, centred on screen.
		LayoutParams rllp = new LayoutParams(sw, sh + bh * 2);
		rllp.addRule(RelativeLayout.CENTER_IN_PARENT);
		rlayout.setLayoutParams(rllp);
		rlayout.addView(loadingLayout);
		rlayout.addView(errorLayout);
		rlayout.addView(reloadLayout);

		RelativeLayout statusOverlayLayout = new RelativeLayout(this);
		statusOverlayLayout.setBackgroundColor(Color.WHITE);
		statusOverlayLayout.addView(rlayout);

		this.statusOverlay = statusOverlayLayout;
		this.statusOverlay.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		if (loading) {
			// Overlay is attached only here; without the loading extra, setPageState changes views
			// that are never on screen.
			this.rootLayout.addView(this.statusOverlay);

			// Ten seconds after creation, if no error was counted, switches to the timeout state
			// of spinner plus back button; if the page already finished, the overlay stays hidden
			// because state 2 does not make statusOverlay visible.
			this.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// A shown error stays until Retry.
					if (errorCount == 0)
						setPageState(2);
				}
			}, 10000);
		}

		setContentView(this.rootLayout);

		// 加载网页
		if (!URLUtil.isValidUrl(url)) {
			// A missing or malformed url extra fails isValidUrl and is replaced by the loopback
			// address before loading.
			url = "http://127.0.0.1";
		}
		this.webView.loadUrl(url);
	}

	/**
	 * Builds a four-state selector; StateListDrawable uses the first entry whose states match, so
	 * order matters. Pressed or focused shows the third asset, any other enabled state the second,
	 * and only a disabled, unfocused button falls through to the first.
	 */
	private StateListDrawable createButtonStateDrawable(String normalAssetName,
			String disabledAssetName, String pressedAssetName) {
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed },
				new BitmapDrawable(SdkUtils.loadAssetBitmap(this,
						pressedAssetName)));
		stateListDrawable.addState(new int[] { android.R.attr.state_focused },
				new BitmapDrawable(SdkUtils.loadAssetBitmap(this,
						pressedAssetName)));
		stateListDrawable.addState(new int[] { android.R.attr.state_enabled },
				new BitmapDrawable(SdkUtils.loadAssetBitmap(this,
						disabledAssetName)));
		stateListDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(
				SdkUtils.loadAssetBitmap(this, normalAssetName)));
		return stateListDrawable;
	}

	/**
	 * Weight 1 lets the five toolbar buttons share the bar width equally, and every one routes
	 * clicks to clickListener.
	 */
	private ImageView createToolbarButton() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
		ImageView button = new ImageView(this);
		button.setScaleType(ScaleType.FIT_CENTER);
		button.setLayoutParams(params);
		button.setOnClickListener(clickListener);
		return button;
	}

	/**
	 * Field initialisers run before onCreate, so this client and webClient already exist when
	 * onCreate attaches them to the WebView.
	 */
	private WebChromeClient chromeClient = new ProgressChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// WebView reports 0 to 100, matching the max of 100 set on the bar in onCreate.
			progressBar.setProgress(newProgress);
		}

		// The WebView calls this for a page's file input; the pick comes back as request 520.
		public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
			fileChooserCallback = callback;
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			// Accepts any content type; onActivityResult later hands the picked Uri, or null, to
			// the stored callback.
			startActivityForResult(intent, 520);
		}
	};

	private WebViewClient webClient = new WebViewClient() {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Error is counted before the state change so onPageFinished, which may still fire for
			// the failed load, does not hide the error overlay.
			errorCount++;
			setPageState(3);
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every URL is consumed here (true is returned and exceptions are ignored); ordinary
			// pages load through view.loadUrl instead of default handling.
			try {
				if (url.startsWith("wqad://")) {
					url = url.substring(7);
					if ("closeWQBrowser".equals(url)) {
						finish();
					} else if ("pageLoadedFinish".equals(url)) {
						setPageState(0);
					} else if ("pageLoadedError".equals(url)) {
						setPageState(3);
						return true;
					} else if ("showBottomBar".equals(url)) {
						bottomBar.setVisibility(View.VISIBLE);
						return true;
					} else if ("hideBottomBar".equals(url)) {
						bottomBar.setVisibility(View.GONE);
						return true;
					}
					return true;
				}

				// Only the part before the first ? is tested, so a.apk?x=1 counts as a download
				// while a.html?f=b.apk does not.
				String[] parts = url.split("\\?");
				if (parts[0].endsWith(".apk")) {
					// 下载
					new SdCardCache(WebBrowserActivity.this).wqDownload(url);
				} else if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(url));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else if (url.startsWith("mailto:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else if (url.startsWith("smsto:") || url.startsWith("sms:")) {
					// Example: sms:123?body=hi%20there gives recipient sms:123 and text "hi
					// there"; the added 6 skips the ?body= marker. Without a body marker the whole
					// URL is used as the recipient.
					int bodyIndex = url.indexOf("?body=");
					if (bodyIndex > 0) {
						String number = url.substring(0, bodyIndex);
						String text = URLDecoder.decode(url.substring(bodyIndex + 6),
								"UTF-8");
						Intent intent = new Intent(Intent.ACTION_SENDTO,
								Uri.parse(number));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("sms_body", text);
						startActivity(intent);
					} else {
						Intent intent = new Intent(Intent.ACTION_SENDTO,
								Uri.parse(url));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				} else {
					// Other links load in this same WebView, keeping the user inside the activity.
					view.loadUrl(url);
				}
			} catch (Exception e) {
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Shown at each page start and hidden again in onPageFinished.
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// After an error this leaves the error overlay up; only Retry sets errorCount back to
			// 0.
			if (errorCount == 0) {
				setPageState(0);
			}

			progressBar.setVisibility(View.GONE);
			// Re-evaluated after each finished load, so the enabled look of the history buttons
			// follows the WebView's back/forward history.
			goBackButton.setEnabled(webView.canGoBack());
			goForwardButton.setEnabled(webView.canGoForward());
			webView.onPageLoaded();
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case 1: // back
				if (webView.canGoBack()) {
					webView.goBack();
				}
				break;
			case 2: // forward
				if (webView.canGoForward()) {
					webView.goForward();
				}
				break;
			case 3: // close
				finish();
				break;
			case 4: // reload
				webView.reload();
				break;
			case 5: // open in external browser
				// Passes the current page, not the first URL, to an external app; open ignores
				// anything URLUtil rejects, including null.
				WebBrowserActivity.this.open(webView.getUrl());
				break;
			case 6: // retry
				// Shows the spinner and resets errorCount first, so the reload one second later
				// can hide the overlay in onPageFinished, or show the error view again if it
				// fails.
				setPageState(1);
				errorCount = 0;
				WebBrowserActivity.this.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						webView.reload();
					}
				}, 1000);
				break;
			case 7: // back
				WebBrowserActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Starts whatever app handles ACTION_VIEW for the URL in a new task; URLs that fail validation
	 * are silently ignored.
	 */
	private void open(String url) {
		if (URLUtil.isValidUrl(url)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			WebBrowserActivity.this.startActivity(intent);
		}
	}

	/**
	 * States: 0 hides the overlay, 1 spinner only, 2 spinner plus back button, 3 error image with
	 * retry and back. States 1 to 3 change only the overlay's children and do not make a hidden
	 * overlay visible again.
	 */
	private void setPageState(int state) {
		switch (state) {
		case 0: // 正常刷新完成
			this.statusOverlay.setVisibility(View.GONE);
			break;
		case 1: // loading刷新
			this.loadingView.setVisibility(View.VISIBLE);
			this.errorView.setVisibility(View.GONE);
			this.retryButton.setVisibility(View.GONE);
			this.backButton.setVisibility(View.GONE);
			break;
		case 2: // loading超时
			this.loadingView.setVisibility(View.VISIBLE);
			this.errorView.setVisibility(View.GONE);
			this.retryButton.setVisibility(View.GONE);
			this.backButton.setVisibility(View.VISIBLE);
			break;
		case 3: // 网络错误
			this.loadingView.setVisibility(View.GONE);
			this.errorView.setVisibility(View.VISIBLE);
			this.retryButton.setVisibility(View.VISIBLE);
			this.backButton.setVisibility(View.VISIBLE);
			break;
		default:
			this.statusOverlay.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, and results arriving after the callback was already answered, are
		// ignored.
		if (requestCode == 520 && fileChooserCallback != null) {
			// Cancel, a non-OK result or missing data passes null to the callback.
			Uri result = (data == null || resultCode != RESULT_OK) ? null
					: data.getData();
			fileChooserCallback.onReceiveValue(result);
			// Cleared so the callback is answered at most once.
			fileChooserCallback = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean value;
		// Back key walks the page history first and leaves the activity only when there is nothing
		// left to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
			this.webView.goBack();
			value = true;
		} else {
			value = super.onKeyDown(keyCode, event);
		}
		return value;
	}

	/**
	 * Finishes the latest browser instance from code outside it; does nothing when none is open or
	 * the reference was already cleared.
	 */
	public static void closeActivity() {
		if (currentActivity != null) {
			currentActivity.finish();
			currentActivity = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Compared with this so an older instance destroyed after a newer one opened does not drop
		// the newer reference.
		if (currentActivity == this)
			currentActivity = null;
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Replaces the page with an empty document before closing, unloading the current content;
		// the toolbar close, the back button, the wqad close command and closeActivity all reach
		// this override.
		this.webView.loadData("", "text/html", "UTF-8");
		super.finish();
	}
}

/*
 * Exposes a JavaScript-callable bridge that lets web content drive a set of AdWebView controllers
 * and their enclosing AdWallView. Calls that target one web view take an index into the
 * controllers array, and isValidIndex guards each of them, so a bad index or a null array makes
 * the call a silent no-op or a false result. Preset entrance and exit effects are built here and
 * handed to startIn or startOut, which apply duration, delay and an interpolator code before
 * calling playAnimation; exit effects also hide the view when they end. animate builds an
 * arbitrary AnimationSet from a JSON description. loadURL and the limit setters convert dp to
 * pixels using the density read once in the constructor, and the lifecycle callbacks forward fixed
 * numeric codes to the wall view through postMessage.
 */
package com.dordarel.vwetr.ad.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;

import com.dordarel.vwetr.ad.sdk.base.BaseTracker;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public final class AdWebBridge extends BaseTracker {
	
	/**
	 * Pixels per dp from the default display, read once in the constructor; loadURL and the limit
	 * setters multiply dp inputs by it, so 100 dp at density 1.5 becomes 150 px.
	 */
	private float density;

	private WindowManager windowManager;

	private AdWallView adWallView;

	/**
	 * Web views addressed by index from JavaScript; may be null, in which case isValidIndex
	 * rejects every index and all indexed calls do nothing.
	 */
	private AdWebView[] controllers;

	/**
	 * Context of the wall view, captured at construction; closeAdView(boolean) finishes it when it
	 * is an Activity.
	 */
	private Context context;
	
	/**
	 * Screen size in pixels captured once in the constructor; nothing in this class updates them
	 * afterwards.
	 */
	private int screenHeight;
	private int screenWidth;
	
	/**
	 * adWallView must be non-null because its context is read immediately; the controllers
	 * reference is stored as given, so later changes to that array are seen by every call.
	 */
	public AdWebBridge(AdWebView[] controllers, AdWallView adWallView) {
		super();

		this.adWallView = adWallView;
		context = this.adWallView.getContext();

		this.controllers = controllers;
		windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		density = displayMetrics.density;

		screenHeight = displayMetrics.heightPixels;
		screenWidth = displayMetrics.widthPixels;
	}

	/**
	 * Passed to AdWebView.playAnimation to tell entrance from exit; the instance fields
	 * AnimationTypeIn and AnimationTypeOut mirror the same values.
	 */
	public final static int ANIMATION_TYPE_IN = 1;
	public final static int ANIMATION_TYPE_OUT = 2;
	/**
	 * Maps the interpolator codes 0 to 7 onto the matching Android interpolators, in the same
	 * order as the Linear through AnticipateOvershoot fields; any other code, including Default
	 * (-1), leaves the animation's current interpolator unchanged.
	 */
	private static void applyInterpolator(Animation anim, int inter) {
		switch (inter) {
		case 0:
			anim.setInterpolator(new LinearInterpolator());
			break;
		case 1:
			anim.setInterpolator(new AccelerateInterpolator());
			break;
		case 2:
			anim.setInterpolator(new DecelerateInterpolator());
			break;
		case 3:
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			break;
		case 4:
			anim.setInterpolator(new BounceInterpolator());
			break;
		case 5:
			anim.setInterpolator(new OvershootInterpolator());
			break;
		case 6:
			anim.setInterpolator(new AnticipateInterpolator());
			break;
		case 7:
			anim.setInterpolator(new AnticipateOvershootInterpolator());
			break;
		default:
			break;
		}
	}

	/**
	 * Applies the optional keys of one JSON object to an animation, each only when present.
	 * Because one catch wraps every step, the first value that cannot be read stops the rest: with
	 * a non-numeric "dur", neither the delay nor any later option is set, and no error reaches the
	 * caller.
	 */
	private void applyJsonOptions(View v, Animation anim, JSONObject json) {
		try {
			if (json.has(DURATION)) anim.setDuration(json.getLong(DURATION));
			if (json.has(DELAY)) anim.setStartOffset(json.getLong(DELAY));
			// A true gone flag installs a listener that hides v when the animation ends, replacing
			// any listener already set on this animation.
			if (json.has(GONE) && json.getBoolean(GONE))
					anim.setAnimationListener(new VisibilityEndListener(v));
			if (json.has(INTERPOLATOR)) applyInterpolator(anim, json.getInt(INTERPOLATOR));
			if (json.has(REPEATCOUNT)) anim.setRepeatCount(json.getInt(REPEATCOUNT));
			if (json.has(REPEATMODE)) anim.setRepeatMode(json.getInt(REPEATMODE));
			if (json.has(FILLAFTER)) anim.setFillAfter(json.getBoolean(FILLAFTER));
			if (json.has(FILLBEFORE)) anim.setFillBefore(json.getBoolean(FILLBEFORE));
			if (json.has(FILLENABLED)) anim.setFillEnabled(json.getBoolean(FILLENABLED));
		} catch (Exception e) {
		}
	}

	/**
	 * True only for a non-null array and 0 <= index < length; with three controllers, indexes 0 to
	 * 2 pass while 3 and -1 fail.
	 */
	private boolean isValidIndex(int ormmaIndex) {
		return controllers != null && ormmaIndex >= 0 && ormmaIndex < controllers.length;
	}

	/**
	 * Interpolator code, duration and start offset are applied in that order; an out-of-range code
	 * leaves the interpolator unset while duration and delay still apply.
	 */
	private void applyTiming(Animation anim, int inter, long duration,
			long delay) {
		applyInterpolator(anim, inter);
		anim.setDuration(duration);
		anim.setStartOffset(delay);
	}

	/**
	 * Entrance path for the preset effects: returns quietly on a bad index, otherwise times the
	 * animation and plays it as type IN without changing the view's visibility here.
	 */
	private void startIn(int ormmaIndex, Animation anim, long duration,
			long delay, int inter) {
		if (!isValidIndex(ormmaIndex)) return;
		AdWebView ormmaController = controllers[ormmaIndex];

		applyTiming(anim, inter, duration, delay);

		ormmaController.playAnimation(anim, ANIMATION_TYPE_IN);
	}

	/**
	 * Exit path: like startIn, but the listener attached after timing sets the controller to GONE
	 * once the animation finishes, so the view disappears when the effect completes.
	 */
	private void startOut(int ormmaIndex, Animation anim, long duration,
			long delay, int inter) {
		if (!isValidIndex(ormmaIndex)) return;
		AdWebView ormmaController = controllers[ormmaIndex];

		applyTiming(anim, inter, duration, delay);
		anim.setAnimationListener(new VisibilityEndListener(ormmaController));

		ormmaController.playAnimation(anim, ANIMATION_TYPE_OUT);
	}

	/**
	 * Animation listener whose only effect is to set its view to GONE at the end of the animation;
	 * start and repeat events are ignored.
	 */
	private final class VisibilityEndListener implements Animation.AnimationListener {
		private View view;

		public VisibilityEndListener(View view) {
			this.view = view;
		}

		public final void onAnimationStart(Animation animation) {
		}

		public final void onAnimationEnd(Animation animation) {
			view.setVisibility(View.GONE);
		}

		public final void onAnimationRepeat(Animation animation) {
		}
	}
	
	/**
	 * Named values held by the bridge instance: the int fields mirror the animation types and the
	 * interpolator codes accepted by applyInterpolator, and the string fields are the JSON keys
	 * read by animate and applyJsonOptions.
	 */
	public final int AnimationTypeIn = ANIMATION_TYPE_IN;
	public final int AnimationTypeOut = ANIMATION_TYPE_OUT;
	public final int Default = -1;
	public final int Linear = 0;
	public final int Accelerate = 1;
	public final int Decelerate = 2;
	public final int AccelerateDecelerate = 3;
	public final int Bounce = 4;
	public final int Overshoot = 5;
	public final int Anticipate = 6;
	public final int AnticipateOvershoot = 7;
	public final String ANIMATES = "ans";
	public final String TRANSLATE = "trans";
	public final String SCALE = "scale";
	public final String ALPHA = "alpha";
	public final String ROTATE = "rotate";
	public final String CONSTRUCTOR = "cons";
	public final String SHARE = "share";
	public final String DURATION = "dur";
	public final String DELAY = "delay";
	public final String GONE = "gone";
	public final String INTERPOLATOR = "inter";
	public final String REPEATCOUNT = "rpcount";
	public final String REPEATMODE = "rpmode";
	public final String FILLAFTER = "fillaf";
	public final String FILLBEFORE = "fillbe";
	public final String FILLENABLED = "fillen";
	/**
	 * show, hide and transparent forward straight to the indexed web view and ignore an invalid
	 * index.
	 */
	@JavascriptInterface
	public final void show(int ormmaIndex) {
		if (!isValidIndex(ormmaIndex)) return;
		AdWebView ormmaController = controllers[ormmaIndex];
		ormmaController.show();
	}

	@JavascriptInterface
	public final void hide(int ormmaIndex) {
		if (!isValidIndex(ormmaIndex)) return;
		AdWebView ormmaController = controllers[ormmaIndex];
		ormmaController.hide();
	}

	@JavascriptInterface
	public final void transparent(int ormmaIndex) {
		if (!isValidIndex(ormmaIndex)) return;
		AdWebView ormmaController = controllers[ormmaIndex];
		ormmaController.makeTransparent();
	}

	@JavascriptInterface
	public final void fadeIn(int ormmaIndex, long durationMillis, long delayMillis,
			int interpolator) {
		// Opacity goes from 0 to 1 through startIn.
		Animation anim = new AlphaAnimation(0f, 1f);
		startIn(ormmaIndex, anim, durationMillis, delayMillis, interpolator);
	}

	@JavascriptInterface
	public final void fadeOut(int ormmaIndex, long durationMillis, long delayMillis,
			int interpolator) {
		Animation anim = new AlphaAnimation(1f, 0f);
		startOut(ormmaIndex, anim, durationMillis, delayMillis, interpolator);
	}

	@JavascriptInterface
	public final void slideIn(int ormmaIndex, long durationMillis, long delayMillis,
			int interpolator) {
		// Starts one parent width to the right (x = 1.0 of the parent) and ends at its own place,
		// so the view slides in from the right edge.
		Animation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		startIn(ormmaIndex, anim, durationMillis, delayMillis, interpolator);
	}

	@JavascriptInterface
	public final void slideOut(int ormmaIndex, long durationMillis, long delayMillis,
			int interpolator) {
		// Moves from its place to one parent width to the left, so the view leaves toward the left
		// edge and is then hidden by the listener from startOut.
		Animation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		startOut(ormmaIndex, anim, durationMillis, delayMillis, interpolator);
	}

	@JavascriptInterface
	public final void scaleIn(int ormmaIndex, long durationMillis, long delayMillis,
			int interpolator) {
		// Grows from nothing to full size about the parent's centre (0.5, 0.5 of the parent);
		// scaleOut reverses this about the same point.
		Animation anim = new ScaleAnimation(0f, 1f, 0f, 1f,
				ScaleAnimation.RELATIVE_TO_PARENT, 0.5f,
				ScaleAnimation.RELATIVE_TO_PARENT, 0.5f);
		startIn(ormmaIndex, anim, durationMillis, delayMillis, interpolator);
	}

	@JavascriptInterface
	public final void scaleOut(int ormmaIndex, long durationMillis, long delayMillis,
			int interpolator) {
		Animation anim = new ScaleAnimation(1f, 0f, 1f, 0f,
				ScaleAnimation.RELATIVE_TO_PARENT, 0.5f,
				ScaleAnimation.RELATIVE_TO_PARENT, 0.5f);
		startOut(ormmaIndex, anim, durationMillis, delayMillis, interpolator);
	}

	@JavascriptInterface
	public final void rotateIn(int ormmaIndex, long durationMillis, long delayMillis,
			int interpolator) {
		// Turns from -90 to 0 degrees about the view's bottom-left corner (x 0.0, y 1.0 of its own
		// size); rotateOut continues the same swing from 0 to 90 degrees about that corner.
		Animation anim = new RotateAnimation(-90f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.0f,
				RotateAnimation.RELATIVE_TO_SELF, 1.0f);
		startIn(ormmaIndex, anim, durationMillis, delayMillis, interpolator);
	}

	@JavascriptInterface
	public final void rotateOut(int ormmaIndex, long durationMillis, long delayMillis,
			int interpolator) {
		Animation anim = new RotateAnimation(0f, 90f, RotateAnimation.RELATIVE_TO_SELF, 0.0f,
				RotateAnimation.RELATIVE_TO_SELF, 1.0f);
		startOut(ormmaIndex, anim, durationMillis, delayMillis, interpolator);
	}

	@JavascriptInterface
	public final void scaleRotateIn(int ormmaIndex, long durationMillis, long delayMillis,
			int interpolator) {
		// A scale from nothing and a full 360-degree turn, both about the view's own centre, run
		// together; false means each child keeps its own interpolator rather than sharing one from
		// the set.
		ScaleAnimation scale = new ScaleAnimation(0f, 1f, 0f, 1f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		RotateAnimation rotate = new RotateAnimation(0f, 360f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);

		AnimationSet anim = new AnimationSet(false);
		anim.addAnimation(scale);
		anim.addAnimation(rotate);

		startIn(ormmaIndex, anim, durationMillis, delayMillis, interpolator);
	}

	@JavascriptInterface
	public final void scaleRotateOut(int ormmaIndex, long durationMillis, long delayMillis,
			int interpolator) {
		// Shrinks to nothing while turning 360 degrees in the same direction as scaleRotateIn,
		// after which startOut hides the view.
		ScaleAnimation scale = new ScaleAnimation(1f, 0f, 1f, 0f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		RotateAnimation rotate = new RotateAnimation(0f, 360f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);

		AnimationSet anim = new AnimationSet(false);
		anim.addAnimation(scale);
		anim.addAnimation(rotate);

		startOut(ormmaIndex, anim, durationMillis, delayMillis, interpolator);
	}

	@JavascriptInterface
	public final void slideFadeIn(int ormmaIndex, long durationMillis, long delayMillis,
			int interpolator) {
		// Combines the right-edge slide of slideIn with the fade of fadeIn, played together in one
		// set.
		TranslateAnimation slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		Animation fade = new AlphaAnimation(0f, 1f);

		AnimationSet anim = new AnimationSet(false);
		anim.addAnimation(slide);
		anim.addAnimation(fade);

		startIn(ormmaIndex, anim, durationMillis, delayMillis, interpolator);
	}

	@JavascriptInterface
	public final void slideFadeOut(int ormmaIndex, long durationMillis, long delayMillis,
			int interpolator) {
		// Combines the leftward move of slideOut with a fade to transparent.
		TranslateAnimation slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		Animation fade = new AlphaAnimation(1f, 0f);

		AnimationSet anim = new AnimationSet(false);
		anim.addAnimation(slide);
		anim.addAnimation(fade);

		startOut(ormmaIndex, anim, durationMillis, delayMillis, interpolator);
	}

	/**
	 * Builds and plays a custom animation from JSON such as
	 * {"dur":500,"ans":{"alpha":{"cons":"0,1"},"rotate":{"cons":"0,90"}}}. Without an "ans" object
	 * nothing happens. Each key inside "ans" names an animation type, and its "cons" string is
	 * split at commas, with the number of parts picking the constructor. Any exception, such as a
	 * missing "cons" or a part that does not parse as a number, abandons the whole call before
	 * anything is shown or played.
	 */
	@JavascriptInterface
	public final void animate(int ormmaIndex, String animateJsonString) {
		if (!isValidIndex(ormmaIndex)) return;
		AdWebView ormmaController = controllers[ormmaIndex];
		try {
			JSONObject animOptionsJson = new JSONObject(animateJsonString);
			if (animOptionsJson.has(ANIMATES)) {
				// "share" defaults to false when absent; when true, the set's interpolator from
				// the top-level "inter" is used by all children.
				boolean shareInterPolator = animOptionsJson.has(SHARE) ? animOptionsJson
						.getBoolean(SHARE) : false;

				AnimationSet as = new AnimationSet(shareInterPolator);
				// Top-level keys time the whole set; a true "gone" here hides the controller when
				// the set ends.
				applyJsonOptions(ormmaController, as, animOptionsJson);

				JSONObject animsJson = animOptionsJson.getJSONObject(ANIMATES);
				Iterator<String> it = animsJson.keys();
				String temp = null;
				while (it.hasNext()) {
					Animation anim = null;
					temp = it.next();
					JSONObject animOptJson = animsJson.getJSONObject(temp);
					String[] consts = animOptJson.getString(CONSTRUCTOR).split(
							",");
					// Translate: eight or more parts are type/value pairs for fromX, toX, fromY
					// and toY; four to seven parts use the first four as pixel offsets; fewer than
					// four skip only this entry, not the others.
					if (temp.equals(TRANSLATE)) {
						if (consts.length >= 8) {
							int fromXType = Integer.parseInt(consts[0]);
							float fromXValue = Float.parseFloat(consts[1]);
							int toXType = Integer.parseInt(consts[2]);
							float toXValue = Float.parseFloat(consts[3]);
							int fromYType = Integer.parseInt(consts[4]);
							float fromYValue = Float.parseFloat(consts[5]);
							int toYType = Integer.parseInt(consts[6]);
							float toYValue = Float.parseFloat(consts[7]);

							anim = new TranslateAnimation(fromXType,
									fromXValue, toXType, toXValue, fromYType,
									fromYValue, toYType, toYValue);
						} else if (consts.length >= 4) {
							float fromX = Float.parseFloat(consts[0]);
							float toX = Float.parseFloat(consts[1]);
							float fromY = Float.parseFloat(consts[2]);
							float toY = Float.parseFloat(consts[3]);
							anim = new TranslateAnimation(fromX, toX, fromY, toY);
						} else {
							continue;
						}
					} else if (temp.equals(SCALE)) {
						// Scale: parts 0-3 are the from/to factors on x and y. With eight or more,
						// parts 4-7 are pivot type/value pairs; with six or seven, parts 4 and 5
						// are the pivot in pixels; with four or five, the pivot is the origin.
						// Fewer than four skip the entry.
						if (consts.length >= 8) {
							float fromX = Float.parseFloat(consts[0]);
							float toX = Float.parseFloat(consts[1]);
							float fromY = Float.parseFloat(consts[2]);
							float toY = Float.parseFloat(consts[3]);
							int fromXType = Integer.parseInt(consts[4]);
							float fromXValue = Float.parseFloat(consts[5]);
							int fromYType = Integer.parseInt(consts[6]);
							float fromYValue = Float.parseFloat(consts[7]);

							anim = new ScaleAnimation(fromX, toX, fromY, toY,
									fromXType, fromXValue, fromYType, fromYValue);
						} else if (consts.length >= 6) {
							float fromX = Float.parseFloat(consts[0]);
							float toX = Float.parseFloat(consts[1]);
							float fromY = Float.parseFloat(consts[2]);
							float toY = Float.parseFloat(consts[3]);
							float fromXValue = Float.parseFloat(consts[4]);
							float fromYValue = Float.parseFloat(consts[5]);

							anim = new ScaleAnimation(fromX, toX, fromY, toY,
									fromXValue, fromYValue);
						} else if (consts.length >= 4) {
							float fromX = Float.parseFloat(consts[0]);
							float toX = Float.parseFloat(consts[1]);
							float fromY = Float.parseFloat(consts[2]);
							float toY = Float.parseFloat(consts[3]);

							anim = new ScaleAnimation(fromX, toX, fromY, toY);
						} else {
							continue;
						}
					} else if (temp.equals(ALPHA)) {
						// Alpha needs at least two parts, the start and end opacity; extra parts
						// are ignored.
						if (consts.length >= 2) {
							float fromAlpha = Float.parseFloat(consts[0]);
							float toAlpha = Float.parseFloat(consts[1]);
							anim = new AlphaAnimation(fromAlpha, toAlpha);
						} else {
							continue;
						}
					} else if (temp.equals(ROTATE)) {
						// Rotate: parts 0 and 1 are the start and end degrees; six or more add
						// pivot type/value pairs, four or five give the pivot in pixels, and two
						// or three rotate about the origin.
						if (consts.length >= 6) {
							float fromDegrees = Float.parseFloat(consts[0]);
							float toDegrees = Float.parseFloat(consts[1]);
							int pivotXType = Integer.parseInt(consts[2]);
							float pivotXValue = Float.parseFloat(consts[3]);
							int pivotYType = Integer.parseInt(consts[4]);
							float pivotYValue = Float.parseFloat(consts[5]);

							anim = new RotateAnimation(fromDegrees, toDegrees,
									pivotXType, pivotXValue, pivotYType,
									pivotYValue);
						} else if (consts.length >= 4) {
							float fromDegrees = Float.parseFloat(consts[0]);
							float toDegrees = Float.parseFloat(consts[1]);
							float pivotX = Float.parseFloat(consts[2]);
							float pivotY = Float.parseFloat(consts[3]);

							anim = new RotateAnimation(fromDegrees, toDegrees,
									pivotX, pivotY);
						} else if (consts.length >= 2) {
							float fromDegrees = Float.parseFloat(consts[0]);
							float toDegrees = Float.parseFloat(consts[1]);

							anim = new RotateAnimation(fromDegrees, toDegrees);
						} else {
							continue;
						}
					}

					// anim stays null for a key other than the four known types, so such an entry
					// is skipped, though its "cons" string was still required above. Each child
					// gets its own options, including its own "gone" listener.
					if (anim != null) {
						applyJsonOptions(ormmaController, anim, animOptJson);
						as.addAnimation(anim);
					}
				}
				// The controller is made visible before the set starts, even when every entry was
				// skipped and the set is empty.
				show(ormmaIndex);
				ormmaController.playAnimation(as, ANIMATION_TYPE_IN);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Width and height arrive in dp and are scaled to pixels before reaching the web view, e.g.
	 * 320 at density 2.0 becomes 640; negative values pass through unscaled. Returns false only
	 * for an invalid index.
	 */
	@JavascriptInterface
	public final boolean loadURL(int ormmaIndex, String url,
			String onloadCallback, int width, int height) {
		if (!isValidIndex(ormmaIndex)) return false;
		if (width >= 0) width = Math.round(width * density);
		if (height >= 0) height = Math.round(height * density);
		controllers[ormmaIndex].loadUrl(url, onloadCallback, width, height);
		return true;
	}
	
	/**
	 * Stores a one-shot flag on the web view; isChangeable reports it and then resets it to true.
	 */
	@JavascriptInterface
	public final void setChangeable(int ormmaIndex,boolean isChangeable) {
		if (!isValidIndex(ormmaIndex)) return;
		controllers[ormmaIndex].setChangeable(isChangeable);
	}
	
	/**
	 * Pixel limits starting at {0, 0}; the getters return these arrays themselves, so callers see
	 * later updates and any writes they make change what the bridge holds.
	 */
	private int[] coverLimit = new int[2];

	/**
	 * Rounds up after scaling, so 101 dp at density 1.5 (151.5) gives 152 px; setCutLimit follows
	 * the same rule.
	 */
	@JavascriptInterface
	public final void setCoverLimit(int w, int h) {
		coverLimit[0] = (int) Math.ceil(w*density);
		coverLimit[1] = (int) Math.ceil(h*density);
	}

	private int[] cutLimit = new int[2];
	@JavascriptInterface
	public final void setCutLimit(int w, int h) {
		cutLimit[0] = (int) Math.ceil(w*density);
		cutLimit[1] = (int) Math.ceil(h*density);
	}
	public final int[] getCoverLimit() {
		return coverLimit;
	}
	public final int[] getCutLimit() {
		return cutLimit;
	}

	/**
	 * Returns false while the web view's state string equals the lower-cased EXPANDED name or its
	 * state is locked, leaving the flag untouched in that case; otherwise it returns the stored
	 * flag.
	 */
	@JavascriptInterface
	public final boolean isChangeable(int ormmaIndex) {
		if (!isValidIndex(ormmaIndex)) return false;
		AdWebView controller = controllers[ormmaIndex];
		boolean result = true;
		if (controller.getState().equals(AdWebView.State.EXPANDED.toString().toLowerCase(Locale.getDefault()))
				|| controller.isStateLocked()) {
			result = false;
		}else{
			result = controller.isCanChangeable();
			// reset to changeable once the current value has been read
			controller.setChangeable(true);
		}
		return result;
	}


	/**
	 * hasWindowFocus through isLayoutInWindow each pass a single query straight to the wall view;
	 * isLayoutViewable reports shouldRequestAd and isLayoutInWindow reports isAdVisible.
	 */
	@JavascriptInterface
	public final boolean hasWindowFocus() {
		return adWallView.hasWindowFocus();
	}

	@JavascriptInterface
	public final int getWindowVisibility() {
		return adWallView.getWindowVisibility();
	}

	@JavascriptInterface
	public final int getLayoutVisibility() {
		return adWallView.getVisibility();
	}

	@JavascriptInterface
	public final boolean isLayoutViewable() {
		return adWallView.shouldRequestAd();
	}

	@JavascriptInterface
	public final boolean isLayoutInWindow() {
		return adWallView.isAdVisible();
	}

	/**
	 * Viewable means exactly View.VISIBLE; INVISIBLE and GONE both count as not viewable.
	 */
	@JavascriptInterface
	public final boolean isAdViewable(int ormmaIndex) {
		if (!isValidIndex(ormmaIndex)) return false;
		AdWebView ormmaController = controllers[ormmaIndex];
		return ormmaController.getVisibility() == View.VISIBLE;
	}

	/**
	 * Sizes are returned as decimal strings: the measured size here, the laid-out size in getWidth
	 * and getHeight, and the layout params value in width and height.
	 */
	@JavascriptInterface
	public final String getViewWidth() {
		return adWallView.getMeasuredWidth()+"";
	}

	@JavascriptInterface
	public final String getViewHeight() {
		return adWallView.getMeasuredHeight()+"";
	}
	
	@JavascriptInterface
	public final String getWidth() {
		return adWallView.getWidth()+"";
	}

	@JavascriptInterface
	public final String getHeight() {
		return adWallView.getHeight()+"";
	}

	/**
	 * Reading the layout params throws when none are set, and the catch then returns an empty
	 * string instead of a number.
	 */
	@JavascriptInterface
	public final String width() {
		try {
			return adWallView.getLayoutParams().width+"";
		} catch (Exception e) {
			return "";
		}
	}
	
	@JavascriptInterface
	public final String height() {
		try {
			return adWallView.getLayoutParams().height+"";
		} catch (Exception e) {
			return "";
		}
	}

	@JavascriptInterface
	public final void closeAdView() {
		adWallView.closeAdView();
	}
	/**
	 * Always closes the wall view first; only when bExit is true and the context is an Activity is
	 * that activity finished, with any exception from finish ignored.
	 */
	@JavascriptInterface
	public final void closeAdView(boolean bExit) {
		closeAdView();
		if (bExit && context instanceof Activity) {
			try {
				((Activity) context).finish();
			} catch (Exception e) {
				;
			}
		}
	}
	@JavascriptInterface
	public final void showAdView() {
		adWallView.showAdView();
	}
	/**
	 * Each callback below posts one fixed code to the wall view; the overload taking allAdLoaded
	 * posts 1009 instead of 1002 when the flag is true.
	 */
	@JavascriptInterface
	public final void onWQAdReceived() {
		adWallView.postMessage(1002);
	}
	@JavascriptInterface
	public final void onWQAdReceived(boolean allAdLoaded) {
		int code = 1002;
		if (allAdLoaded) {
			code = 1009;
		} 
		adWallView.postMessage(code);
	}
	@JavascriptInterface
	public final void onWQAdFailed() {
		adWallView.postMessage(1003);
	}
	@JavascriptInterface
	public final void onWQAdPresent() {
		adWallView.postMessage(1008);
	}
	@JavascriptInterface
	public final void onWQAdLoadTimeout() {
		adWallView.postMessage(1004);
	}
	@JavascriptInterface
	public final void onWQAdDismiss() {
		adWallView.postMessage(1007);
	}
	@JavascriptInterface
	public final void onWQAdClick() {
		adWallView.postMessage(1101);
	}
	@JavascriptInterface
	public final void onWQAdClickFail() {
		adWallView.postMessage(1102);
	}
	@JavascriptInterface
	public final void onWQAdView() {
		adWallView.postMessage(1103);
	}
	@JavascriptInterface
	public final void onWQAdViewFail() {
		adWallView.postMessage(1104);
	}
	
	/**
	 * The refreshable flag is kept by the wall view; isRefreshable reads it back.
	 */
	@JavascriptInterface
	public final void setRefreshable(boolean refreshable){
		adWallView.setRefreshable(refreshable);
	}
	@JavascriptInterface
	public final boolean isRefreshable(){
		return adWallView.isRefreshable();
	}
	
	/**
	 * Returns a fixed string to the caller without touching any state.
	 */
	@JavascriptInterface
	public final String test(){
		return "This is the test text from Native";
	}
}

/*
 * Robolectric tests of AdWebBridge, the script bridge of the controller page. Each call takes a
 * view index, where 0 is the display view and out-of-range indexes do nothing. The tests cover
 * show, hide and transparency; in and out animations and the JSON animation builder; loading a URL
 * with sizes in density pixels and a one-time onload callback; and the stored limits,
 * changeability and refresh flags.
 */
package com.dordarel.vwetr.ad.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ws.galvatro.zx0jl.TestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class AdWebBridgeTest {

    private Activity activity;
    private AdWallView wall;
    private AdWebBridge bridge;
    private AdWebView shown;

    @Before
    public void setUp() {
        TestSupport.phone();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        wall = new AdWallView(activity);
        activity.setContentView(wall);
        wall.init("slot", "key");
        bridge = (AdWebBridge) shadowOf(wall.getAdView()).getJavascriptInterface("WQAnimationControllerBridge");
        shown = (AdWebView) wall.getChildAt(0);
    }

    /** Runs an animation to its end, as drawing frames would. */
    private static void finish(Animation animation) {
        // The first getTransformation call fixes the start time at 0, and the call at 100000 ms
        // lies past any duration used here, so the animation ends and its end listener runs.
        Transformation t = new Transformation();
        animation.getTransformation(0, t);
        animation.getTransformation(100000, t);
    }

    @Test
    public void showHideAndTransparentActOnTheChosenView() {
        bridge.show(0);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertTrue(bridge.isAdViewable(0));
        bridge.hide(0);
        assertEquals(View.GONE, shown.getVisibility());
        assertFalse(bridge.isAdViewable(0));
        bridge.transparent(0);
        assertEquals(Color.TRANSPARENT, shadowOf(shown).getBackgroundColor());
        // Index 9 matches no view, so show does nothing, loadURL returns false, and the negative
        // index reads as not changeable.
        bridge.show(9);
        assertFalse(bridge.loadURL(9, "http://x.example/", "cb", 1, 1));
        assertFalse(bridge.isChangeable(-1));
    }

    @Test
    public void inAnimationsShowTheViewAndOutAnimationsHideItAtTheEnd() {
        // An in animation makes the view visible at once, and the duration, offset and
        // interpolator pass straight through to the AlphaAnimation.
        bridge.fadeIn(0, 300, 50, bridge.Bounce);
        Animation in = shown.getAnimation();
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertTrue(in instanceof AlphaAnimation);
        assertEquals(300, in.getDuration());
        assertEquals(50, in.getStartOffset());
        assertTrue(in.getInterpolator() instanceof BounceInterpolator);

        // An out animation leaves the view visible while it runs; only its end sets GONE.
        bridge.slideOut(0, 200, 0, bridge.Accelerate);
        Animation out = shown.getAnimation();
        assertTrue(out instanceof TranslateAnimation);
        assertTrue(out.getInterpolator() instanceof AccelerateInterpolator);
        assertEquals(View.VISIBLE, shown.getVisibility());
        finish(out);
        assertEquals(View.GONE, shown.getVisibility());

        // scaleRotateIn combines a scale and a rotation, so the set holds two animations.
        bridge.scaleRotateIn(1, 100, 0, bridge.Default);
        assertEquals(2, ((AnimationSet) ((View) wall.getChildAt(1)).getAnimation()).getAnimations().size());
    }

    @Test
    public void animateBuildsASetFromJson() {
        // The entries alpha, rotate and trans each build an animation and the unknown bogus entry
        // is skipped, so the set holds three. The top-level dur of 500 sets the set's duration,
        // and gone true hides the view when the set ends.
        bridge.animate(0, "{\"ans\":{\"alpha\":{\"cons\":\"0,1\",\"dur\":300},\"rotate\":{\"cons\":\"0,90,10,10\"},"
                + "\"trans\":{\"cons\":\"1,0.5,1,0,1,0,1,0\"},\"bogus\":{\"cons\":\"1\"}},\"dur\":500,\"gone\":true}");
        AnimationSet set = (AnimationSet) shown.getAnimation();
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(3, set.getAnimations().size());
        assertEquals(500, set.getDuration());
        finish(set);
        assertEquals(View.GONE, shown.getVisibility());

        shown.clearAnimation();
        // An alpha entry without a cons value builds nothing, so no animation is started.
        bridge.animate(0, "{\"ans\":{\"alpha\":{\"dur\":300}}}");
        assertNull(shown.getAnimation());
    }

    @Test
    public void loadUrlSizesInDensityPixelsAndRunsItsOnloadCallbackOnce() {
        // A width of 100 becomes 150 pixels at density 1.5. A height of -1 leaves the height as it
        // was, MATCH_PARENT, since AdWebView.loadUrl skips negative sides.
        assertTrue(bridge.loadURL(0, "http://ad.example/a.html", "adLoaded", 100, -1));
        int height = shown.getLayoutParams().height;
        assertEquals(150, shown.getLayoutParams().width);
        assertEquals(android.view.ViewGroup.LayoutParams.MATCH_PARENT, height);
        assertEquals("http://ad.example/a.html", AdWallViewTest.loaded(shown));
        shadowOf(shown).getWebViewClient().onPageFinished(shown, "http://ad.example/a.html");
        // The display view's onload callback runs in the controller page, not in the display view.
        assertEquals("javascript:adLoaded();", AdWallViewTest.loaded(wall.getAdView()));
        bridge.hide(0);
        wall.getAdView().loadUrl("about:blank");
        // The callback was cleared after its first run, so a second page-finished event loads
        // nothing, and about:blank stays the controller's last URL.
        shadowOf(shown).getWebViewClient().onPageFinished(shown, "http://ad.example/a.html");
        assertEquals("about:blank", AdWallViewTest.loaded(wall.getAdView()));
    }

    @Test
    public void limitsChangeabilityAndRefreshAreKeptForThePage() {
        // Cover limits scale by 1.5: 33 becomes 50 and 10 becomes 15. Cut limits scale the same
        // way: 2 becomes 3 and 0 stays 0.
        bridge.setCoverLimit(33, 10);
        bridge.setCutLimit(2, 0);
        assertArrayEquals(new int[] { 50, 15 }, bridge.getCoverLimit());
        assertArrayEquals(new int[] { 3, 0 }, bridge.getCutLimit());

        bridge.setChangeable(0, false);
        assertFalse(bridge.isChangeable(0));
        // A false set on a view is read once; the next read gives true again.
        assertTrue(bridge.isChangeable(0));

        bridge.setRefreshable(false);
        assertFalse(bridge.isRefreshable());
        bridge.setRefreshable(true);
        assertTrue(bridge.isRefreshable());

        assertEquals(View.VISIBLE, bridge.getLayoutVisibility());
        // width returns a string, "-1" here, which matches MATCH_PARENT.
        assertEquals("-1", bridge.width());
        // closeAdView(true) finishes the host activity.
        bridge.closeAdView(true);
        assertTrue(activity.isFinishing());
    }
}

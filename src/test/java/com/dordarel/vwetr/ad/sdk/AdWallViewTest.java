/*
 * Robolectric tests of AdWallView. They cover the permission check in init, the three child views
 * and the eight script bridges on the controller page, the choice between the stored next-client
 * URL and the built-in ones, how page events reach the AdEventListener, and openAdWall's intent to
 * WebBrowserActivity. The static helper loaded is shared with the other SDK tests.
 */
package com.dordarel.vwetr.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.dordarel.vwetr.ad.sdk.base.WqKeyValueStore;
import com.dordarel.vwetr.g.sdk.transfer.SdkUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ws.galvatro.zx0jl.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AdWallViewTest {

    private Activity activity;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        TestSupport.phone();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing the store removes any saved next-client URL, so init falls back to the local
        // client unless a test stores one.
        new WqKeyValueStore(activity).clear();
    }

    private AdWallView wall() {
        AdWallView wall = new AdWallView(activity);
        activity.setContentView(wall);
        // The listener only records event names, so a test can compare the order in which page
        // events arrive.
        wall.setAdEventListener(new AdEventListener() {
            public void onWQAdReceived(AdWallView view) {
                events.add("received");
            }

            public void onWQAdFailed(AdWallView view) {
                events.add("failed");
            }

            public void onWQAdDismiss(AdWallView view) {
                events.add("dismiss");
            }
        });
        return wall;
    }

    /**
     * runScript and some loads are posted to the main looper, so the looper is idled first;
     * otherwise getLastLoadedUrl would still show the previous URL.
     */
    static String loaded(WebView view) {
        ShadowLooper.idleMainLooper();
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void withoutThePermissionsInitRefusesAndRequestsNothing() {
        // With READ_PHONE_STATE denied, init must return false and add no child views.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.READ_PHONE_STATE");
        AdWallView wall = wall();
        assertFalse(wall.init("slot", "key"));
        assertEquals(0, wall.getChildCount());
    }

    @Test
    public void initBuildsTheViewsAndRequestsTheLocalClientWhenNothingIsStored() {
        AdWallView wall = wall();
        assertTrue(wall.init("slot", "key"));
        assertEquals(3, wall.getChildCount());
        WebView page = wall.getAdView();
        assertEquals(SdkUtils.localAndroidUrl, loaded(page));
        // Each of these eight names must be registered on the controller page, or page scripts
        // calling that bridge would find nothing.
        for (String bridge : new String[] { "WQRequestInfoControllerBridge", "WQResendInfoControllerBridge",
                "WQKeyValueControllerBridge", "WQAnimationControllerBridge", "WQSDCardControllerBridge",
                "WQHttpControllerBridge", "WQTrackingInfoControllerBridge", "WQAdMonitorControllerBridge" }) {
            assertTrue(bridge, shadowOf(page).getJavascriptInterface(bridge) != null);
        }
        // Child 0, the display view, also carries the animation bridge, so its own page can drive
        // animations.
        assertTrue(shadowOf((WebView) wall.getChildAt(0)).getJavascriptInterface("WQAnimationControllerBridge") != null);
    }

    @Test
    public void theStoredNextClientIsUsedUntilItExpires() {
        WqKeyValueStore store = new WqKeyValueStore(activity);
        // An expiry far in the future keeps the stored URL in force, so init loads it in place of
        // the local client.
        store.setNextClientHtmlURL("http://next.example/client.html", "2999-01-01 00:00:00");
        AdWallView wall = wall();
        wall.init("slot", "key");
        assertEquals("http://next.example/client.html", loaded(wall.getAdView()));

        // Once the stored expiry is in the past, sendEvent(null) ignores the stored URL and loads
        // the remote client.
        store.setNextClientHtmlURL("http://next.example/client.html", "2000-01-01 00:00:00");
        wall.sendEvent(null);
        assertEquals(SdkUtils.remoteClientUrl, loaded(wall.getAdView()));

        // A non-null URL passed to sendEvent is loaded as it is, bypassing the stored and default
        // choices.
        wall.sendEvent("http://test.example/ad.html");
        assertEquals("http://test.example/ad.html", loaded(wall.getAdView()));
    }

    @Test
    public void pageEventsAndShowCloseReachTheListenerAsTheHandlerMapsThem() {
        AdWallView wall = wall();
        wall.init("slot", "key");
        AdWebBridge bridge = (AdWebBridge) shadowOf(wall.getAdView()).getJavascriptInterface("WQAnimationControllerBridge");
        bridge.onWQAdReceived();
        bridge.onWQAdReceived(true);
        bridge.onWQAdFailed();
        bridge.onWQAdDismiss();
        bridge.onWQAdPresent();
        ShadowLooper.idleMainLooper();
        // onWQAdReceived with a flag maps to the same "received" event, and onWQAdPresent produces
        // no event, so five calls yield four entries.
        assertEquals(java.util.Arrays.asList("received", "received", "failed", "dismiss"), events);

        events.clear();
        wall.showAdView();
        // showAdView tells the page through setViewVisible, whose script becomes this javascript:
        // URL.
        assertEquals("javascript:mobileqmViewVisible(true);", loaded(wall.getAdView()));
        assertEquals(View.VISIBLE, wall.getVisibility());
        wall.closeAdView();
        assertEquals("javascript:mobileqmViewVisible(false);", loaded(wall.getAdView()));
        assertEquals(View.GONE, wall.getVisibility());
        // Closing fires onWQAdDismiss on the listener as well as hiding the wall.
        assertEquals(java.util.Arrays.asList("dismiss"), events);
    }

    @Test
    public void openAdWallOpensTheBrowserAtTheLocalClientWithTheRequest() {
        AdWallView.openAdWall(activity, "slot", "key");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), intent.getComponent().getClassName());
        Uri url = Uri.parse(intent.getStringExtra("url"));
        // The request travels as query parameters on the local client URL, for example
        // ?as=slot&key=key.
        assertTrue(intent.getStringExtra("url").startsWith(SdkUtils.localClientUrl + "?"));
        assertEquals("slot", url.getQueryParameter("as"));
        assertEquals("key", url.getQueryParameter("key"));
        assertFalse(intent.getBooleanExtra("closeable", true));
        assertTrue(intent.getBooleanExtra("loading", false));

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network openAdWall starts no activity.
        shadowOf(manager).setActiveNetworkInfo(null);
        AdWallView.openAdWall(activity, "slot", "key");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

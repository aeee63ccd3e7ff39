/*
 * Robolectric tests of WebBrowserActivity, the in-app browser. The views are reached by fixed ids:
 * 1 to 5 for the toolbar, with 1 as back, 2 as forward and 3 as close; 6 for retry and 7 for back
 * in the loading overlay. link feeds a URL to the page's WebViewClient, as a click in the page
 * would, to test wqad: commands, tel, mail and sms intents, plain loads and downloads. A
 * LocalServer records the requests that downloads make.
 */
package com.dordarel.vwetr.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ws.galvatro.zx0jl.LocalServer;
import ws.galvatro.zx0jl.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.phone();
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        // Stopping the server after each test frees its port for the next one.
        server.stop();
    }

    private static WebBrowserActivity open(Intent intent) {
        return Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
    }

    private static WebView page(Activity browser) {
        android.view.ViewGroup root = browser.findViewById(android.R.id.content);
        return (WebView) ((android.view.ViewGroup) root.getChildAt(0)).getChildAt(0);
    }

    private static View overlay(Activity browser) {
        // The loading overlay is the view four parents above the retry button.
        return (View) browser.findViewById(6).getParent().getParent().getParent().getParent();
    }

    private static boolean link(Activity browser, String url) {
        WebView page = page(browser);
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    @Test
    public void loadsTheUrlAndBuildsTheToolbar() {
        WebBrowserActivity browser = open(new Intent().putExtra("url", "http://ad.example/page.html"));
        WebView page = page(browser);
        assertEquals("http://ad.example/page.html", shadowOf(page).getLastLoadedUrl());
        for (int id = 1; id <= 5; id++) {
            assertNotNull(browser.findViewById(id));
        }
        // Back starts disabled until a page finishes loading with history to go back to.
        assertFalse(browser.findViewById(1).isEnabled());
        android.graphics.drawable.Drawable next = ((android.widget.ImageView) browser.findViewById(2)).getDrawable();
        // The forward button's icon must be drawn as a real bitmap, not left empty.
        assertNotNull(((BitmapDrawable) next.getCurrent()).getBitmap());
        shadowOf(page).setCanGoBack(true);
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://ad.example/page.html");
        assertTrue(browser.findViewById(1).isEnabled());
        // After page finished, each button follows the page: back is on because canGoBack is true,
        // and forward is off.
        assertFalse(browser.findViewById(2).isEnabled());
        browser.findViewById(1).performClick();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The toolbar back button and the hardware back key both call goBack, so the count rises
        // from 1 to 2.
        assertEquals(2, shadowOf(page).getGoBackInvocations());
        browser.findViewById(3).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void anInvalidUrlFallsBackAndClosableFalseHidesTheBar() {
        WebBrowserActivity browser = open(new Intent().putExtra("url", "not a url").putExtra("closeable", false));
        assertEquals("http://127.0.0.1", shadowOf(page(browser)).getLastLoadedUrl());
        assertEquals(View.GONE, ((View) browser.findViewById(1).getParent()).getVisibility());
        // wqad: links are handled by the browser itself, so shouldOverrideUrlLoading returns true;
        // showBottomBar and hideBottomBar toggle the toolbar.
        assertTrue(link(browser, "wqad://showBottomBar"));
        assertEquals(View.VISIBLE, ((View) browser.findViewById(1).getParent()).getVisibility());
        link(browser, "wqad://hideBottomBar");
        assertEquals(View.GONE, ((View) browser.findViewById(1).getParent()).getVisibility());
    }

    @Test
    public void theLoadingOverlayFollowsThePage() {
        WebBrowserActivity browser = open(new Intent().putExtra("url", "http://ad.example/").putExtra("loading", true));
        View retry = browser.findViewById(6);
        View back = browser.findViewById(7);
        assertEquals(View.VISIBLE, overlay(browser).getVisibility());
        View loadingPicture = ((ViewGroup) ((ViewGroup) ((ViewGroup) overlay(browser)).getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertNotNull(((BitmapDrawable) loadingPicture.getBackground()).getBitmap());
        // After 10 seconds of waiting, the overlay's back button appears, while retry stays hidden
        // because no error has occurred.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.GONE, retry.getVisibility());

        WebView page = page(browser);
        // A load error shows retry.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", "http://ad.example/");
        assertEquals(View.VISIBLE, retry.getVisibility());
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://ad.example/");
        // A finished page does not hide the overlay on its own; only the page's pageLoadedFinish
        // command does.
        assertEquals(View.VISIBLE, overlay(browser).getVisibility());
        retry.performClick();
        // Clicking retry hides the button again while the page reloads.
        assertEquals(View.GONE, retry.getVisibility());
        link(browser, "wqad://pageLoadedFinish");
        assertEquals(View.GONE, overlay(browser).getVisibility());
        // closeWQBrowser finishes the activity.
        link(browser, "wqad://closeWQBrowser");
        assertTrue(browser.isFinishing());

        WebBrowserActivity failed = open(new Intent().putExtra("url", "http://ad.example/").putExtra("loading", true));
        shadowOf(page(failed)).getWebViewClient().onReceivedError(page(failed), -2, "offline", "http://ad.example/");
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        // Once an error has shown retry, the timeout must leave it visible.
        assertEquals(View.VISIBLE, failed.findViewById(6).getVisibility());
    }

    @Test
    public void linksStartTheirIntentsOrLoadInTheView() throws Exception {
        WebBrowserActivity browser = open(new Intent().putExtra("url", "http://ad.example/"));
        // tel links open the dialer with the number, rather than calling it.
        link(browser, "tel:12345");
        Intent dial = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:12345", dial.getDataString());
        link(browser, "mailto:a@b.example");
        assertEquals(Intent.ACTION_VIEW, shadowOf(browser).getNextStartedActivity().getAction());
        // An smsto link is split at '?': the address stays as the data and the body is
        // percent-decoded into sms_body, so hello%20there becomes "hello there".
        link(browser, "smsto:555?body=hello%20there");
        Intent sms = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:555", sms.getDataString());
        assertEquals("hello there", sms.getStringExtra("sms_body"));
        link(browser, "sms:555");
        assertEquals("sms:555", shadowOf(browser).getNextStartedActivity().getDataString());
        // An http link that is not a download loads in the same view.
        link(browser, "http://ad.example/next.html");
        assertEquals("http://ad.example/next.html", shadowOf(page(browser)).getLastLoadedUrl());

        server.on("/app.apk", exchange -> LocalServer.reply(exchange, 200, "apk".getBytes()));
        // An .apk link is fetched from the server, query included, rather than shown in the page.
        link(browser, server.url("/app.apk?id=1"));
        ShadowLooper.idleMainLooper();
        assertEquals("/app.apk?id=1", server.take().uri);
    }

    @Test
    public void aPickedFileIsHandedToTheWaitingCallback() throws Exception {
        WebBrowserActivity browser = open(new Intent().putExtra("url", "http://ad.example/"));
        WebChromeClient chrome = shadowOf(page(browser)).getWebChromeClient();
        final Uri[] picked = new Uri[1];
        ValueCallback<Uri> callback = value -> picked[0] = value;
        // openFileChooser is not part of WebChromeClient's public API, so the test finds it by
        // reflection on the browser's chrome client.
        chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class)
                .invoke(chrome, callback, "image/*", "");
        Intent chooser = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // The picked file's URI must reach the callback that was waiting since openFileChooser.
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
        assertEquals(Uri.parse("file:///sdcard/a.png"), picked[0]);
    }
}

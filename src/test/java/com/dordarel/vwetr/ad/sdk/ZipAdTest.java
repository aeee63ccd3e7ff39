/*
 * Robolectric tests that drive the splash and interstitial ad views against a LocalServer on the
 * loopback address. Each test points the static SdkUtils.adServerUrl at that server, lets the view
 * fetch and unpack its page zip, then reaches the ZipAdController and FileMapStore objects the
 * view registered as JavaScript interfaces and calls them as the page script would. setUp wipes
 * the stores and SD-card folders first, so a stored ad, time or limit from one test cannot decide
 * another. The zip helper builds archives in memory, and storeAd repeats the page's download,
 * unzip and store steps so isAdValid can be checked against chosen dates, times and limits.
 */
package com.dordarel.vwetr.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dordarel.vwetr.ad.sdk.base.FileMapStore;
import com.dordarel.vwetr.ad.sdk.base.WqKeyValueStore;
import com.dordarel.vwetr.g.sdk.transfer.SdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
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
public class ZipAdTest {

    private Activity activity;
    private LocalServer server;
    /**
     * Listener callbacks in arrival order; the interstitial test compares the whole list, so both
     * order and count matter.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        TestSupport.phone();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = new LocalServer();
        // Every SDK request built from adServerUrl now reaches this server's port; the field is
        // static, so tearDown must put the port-less value back or later test classes would aim at
        // a stopped server.
        SdkUtils.adServerUrl = "http://127.0.0.1:" + server.port();
        // The time store, view-limit store and default key-value store are emptied before each
        // test, so an ad, a version or a daily sum saved by a previous test is not seen by this
        // one.
        new FileMapStore(activity, "time.store").clear();
        new FileMapStore(activity, "view.config").clear();
        new WqKeyValueStore(activity).clear();
        new SdCardCacheAccess(activity).deleteAll();
    }

    @After
    public void tearDown() {
        server.stop();
        SdkUtils.adServerUrl = "http://127.0.0.1";
    }

    /** What the SD-card cache and the two ad folders hold from an earlier test is removed. */
    private static final class SdCardCacheAccess {
        private final com.dordarel.vwetr.ad.sdk.base.SdCardCache cache;

        SdCardCacheAccess(Activity activity) {
            cache = new com.dordarel.vwetr.ad.sdk.base.SdCardCache(activity);
        }

        /**
         * Empties the general cache, then deletes the splash and interstitial folders whole, so a
         * js/client.html left by an earlier test cannot spare a later test the update download it
         * waits for.
         */
        void deleteAll() {
            cache.removeAllCache();
            cache.deleteDir(SdkUtils.splashDir);
            cache.deleteDir(SdkUtils.interstitialDir);
        }
    }

    /**
     * Builds a zip archive in memory from alternating name and content arguments; for example
     * zip("index.html", "<p>ad</p>") gives one entry, index.html, holding those UTF-8 bytes. An
     * odd argument count throws ArrayIndexOutOfBoundsException when the missing content is read.
     * close() has to come before toByteArray because it writes the central directory, without
     * which the bytes are not a readable archive.
     */
    static byte[] zip(String... namesAndContents) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (int i = 0; i < namesAndContents.length; i += 2) {
            out.putNextEntry(new ZipEntry(namesAndContents[i]));
            out.write(namesAndContents[i + 1].getBytes("UTF-8"));
        }
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Answers the update check with JSON naming the given version and a js.zip address on the same
     * server, and serves a zip holding one client.html; the interstitial test then finds that
     * version saved under ZIPJS_VC_KEY + 1.
     */
    private void serveJs(String version) throws Exception {
        // Built once outside the handlers, so every request for /js.zip receives the same bytes.
        byte[] js = zip("client.html", "<html></html>");
        server.on("/update_js/updatejs.php", exchange -> LocalServer.reply(exchange, 200,
                ("{\"version\":\"" + version + "\",\"url\":\"" + server.url("/js.zip") + "\"}").getBytes()));
        server.on("/js.zip", exchange -> LocalServer.reply(exchange, 200, js));
    }

    private static ZipAdController controller(AdWallView view) {
        // The view registers its ZipAdController under this bridge name; the WebView shadow hands
        // back the registered object, letting tests call the page-facing methods directly.
        return (ZipAdController) shadowOf(view.getAdView()).getJavascriptInterface("WQZipAdControllerBridge");
    }

    private static String loaded(WebView view) {
        return AdWallViewTest.loaded(view);
    }

    /** An ad entry as the page stores it: today's dates, all day, no view limits. */
    private static JSONObject ad(String url) throws Exception {
        // Formatted with the default time zone, so start_date and end_date both equal the device's
        // today. The 00:00:00 to 23:59:59 frame covers the whole day, and ad_id 7 with adgroup_id
        // 3 match the adId-7 and adGroup-3 limit keys that storeAd writes.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        return new JSONObject().put("url", url + "?from=page").put("start_date", today).put("end_date", today)
                .put("time_frame", new JSONArray().put(new JSONArray().put("00:00:00").put("23:59:59")))
                .put("ad_id", 7).put("adgroup_id", 3).put("ad_limit_weight", 1);
    }

    /** Downloads and unzips the ad, and stores it with its limits, as the page does. */
    private void storeAd(ZipAdController zip, AdWallView view, String slot, JSONObject ad) throws Exception {
        // Drops the query that ad() appends, so the folder, time entry and store are keyed by the
        // bare address: .../ad.zip?from=page becomes .../ad.zip.
        String url = ad.getString("url").split("\\?")[0];
        server.on("/ad.zip", exchange -> LocalServer.reply(exchange, 200, zip("index.html", "<p>ad</p>")));
        // A successful unpack answers "true:" followed by the local index path, so this single
        // comparison checks both the outcome and where the ad landed.
        assertEquals("true:" + zip.getAdHtmlPath(url), zip.unZipHttpFile(url));
        FileMapStore times = (FileMapStore) shadowOf(view.getAdView()).getJavascriptInterface("WQAdUrlTimeControllerBridge");
        // Saves the folder's current modification time under the address; the validity test shows
        // that once the folder time no longer matches this entry, the ad stops being valid.
        times.setItem(url, zip.getLastModifiedTime(zip.getZipAdFoler(url)));
        FileMapStore limits = (FileMapStore) shadowOf(view.getAdView()).getJavascriptInterface("WQLimitViewControllerBridge");
        // -1 in both limit entries lets the ad through; the validity test shows that 0 in adId-7
        // makes it invalid.
        limits.setItem("adId-7", "-1");
        limits.setItem("adGroup-3", "-1");
        // The ad JSON goes last into the slot's own store, adstore-<slot>, under ad-<id>; this is
        // the store whose size the validity test watches shrink when an ad is rejected.
        new WqKeyValueStore(activity, "adstore-" + slot).setItem("ad-7", ad.toString());
    }

    @Test
    public void interstitialUpdatesItsPageThenShowsAReadyAd() throws Exception {
        serveJs("3");
        InterstitialView view = new InterstitialView(activity, AdDisplayMode.POPUP);
        view.setInterstitialAdListener(new InterstitialAdListener() {
            public void onInterstitialAdRequestLoaded(boolean ready) {
                events.add("loaded " + ready);
            }

            public void onInterstitialAdPresent() {
                events.add("present");
            }

            public void onInterstitialAdDismiss() {
                events.add("dismiss");
            }

            public void onWQAdView() {
                events.add("view");
            }

            public void onInterstitialAdFailed() {
                events.add("failed");
            }
        });
        // init adds the view to the activity's content root and leaves it hidden until an ad is
        // shown.
        assertTrue(view.init("islot", "key"));
        assertSame(activity.findViewById(android.R.id.content), view.getParent());
        assertEquals(View.GONE, view.getVisibility());

        String page = "file://" + SdkUtils.interstitialDir + "/js/client.html?type=update";
        // The update page loads only after the background download finishes, so the test polls
        // instead of asserting at once.
        TestSupport.waitFor(() -> page.equals(shadowOf(view.getAdView()).getLastLoadedUrl()));
        LocalServer.Request update = server.take();
        assertTrue(update.uri, update.uri.startsWith("/update_js/updatejs.php?"));
        // The update request names the ad type (1 here, for the interstitial) and the slot passed
        // to init.
        assertTrue(update.uri, update.uri.contains("adtype=1") && update.uri.contains("as=islot"));
        assertTrue(new File(SdkUtils.interstitialDir, "js/client.html").exists());
        ZipAdController zip = controller(view);
        FileMapStore times = (FileMapStore) shadowOf(view.getAdView()).getJavascriptInterface("WQAdUrlTimeControllerBridge");
        assertEquals("3", times.getItem(ZipAdController.ZIPJS_VC_KEY + 1));

        // With the page marked loaded but no ad stored, loading asks the page for an ad through
        // the get action, and showing leaves that get script as the last one, so nothing is shown
        // yet.
        zip.onJSLoad();
        view.loadInterstitialAd();
        assertEquals("javascript:mobileqmAdAction(\"get\");", loaded(view.getAdView()));
        assertFalse(view.isInterstitialAdReady());
        view.showInterstitialAd();
        assertEquals("javascript:mobileqmAdAction(\"get\");", loaded(view.getAdView()));

        storeAd(zip, view, "islot", ad(server.url("/ad.zip")));
        assertTrue(view.isInterstitialAdReady());
        view.showInterstitialAd();
        ShadowLooper main = shadowOf(android.os.Looper.getMainLooper());
        // Showing a ready ad goes through two queued main-looper tasks before the view turns
        // visible and the show action reaches the page; running them one at a time pins that
        // count.
        main.runOneTask();
        main.runOneTask();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("javascript:mobileqmAdAction(\"show\");", shadowOf(view.getAdView()).getLastLoadedUrl());

        AdWebBridge bridge = (AdWebBridge) shadowOf(view.getAdView()).getJavascriptInterface("WQAnimationControllerBridge");
        bridge.onWQAdReceived(true);
        bridge.onWQAdPresent();
        bridge.onWQAdFailed();
        bridge.onWQAdDismiss();
        bridge.onWQAdView();
        // The bridge callbacks reach the listener only once the main looper idles;
        // onWQAdReceived(true) arrives as "loaded true" and the rest keep their call order.
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList("loaded true", "present", "failed", "dismiss", "view"), events);

        view.pauseVideo();
        // Pausing and resuming the video run their scripts in the view's first child WebView.
        assertEquals("javascript:stopPlayVideo();", loaded((WebView) view.getChildAt(0)));
        view.continueVideo();
        assertEquals("javascript:startPlayVideo();", loaded((WebView) view.getChildAt(0)));
    }

    @Test
    public void aSplashWithoutAnAdIsNotShownAndStoppingHaltsDownloads() throws Exception {
        serveJs("1");
        SplashView view = new SplashView(activity);
        activity.setContentView(view);
        assertTrue(view.init("sslot", "key"));
        String page = "file://" + SdkUtils.splashDir + "/js/client.html?type=update";
        TestSupport.waitFor(() -> page.equals(shadowOf(view.getAdView()).getLastLoadedUrl()));
        ZipAdController zip = controller(view);
        // The page counts as loaded, yet with no stored ad the splash is not ready and
        // showSplashAd sends no show action.
        zip.onJSLoad();
        assertFalse(view.isSplashAdReady());
        view.showSplashAd();
        assertNotEquals("javascript:mobileqmAdAction(\"show\");", loaded(view.getAdView()));

        // After stopLoadingSplashAd the controller refuses downloads with "false:unZip failed."
        // even though the server would answer; loadSplashAd lifts the stop, and the same download
        // then succeeds.
        view.stopLoadingSplashAd();
        server.on("/ad.zip", exchange -> LocalServer.reply(exchange, 200, zip("index.html", "x")));
        assertEquals("false:unZip failed.", zip.unZipHttpFile(server.url("/ad.zip")));
        view.loadSplashAd();
        assertEquals("true:" + zip.getAdHtmlPath(server.url("/ad.zip")), zip.unZipHttpFile(server.url("/ad.zip")));
    }

    @Test
    public void adsOutsideTheirDatesTimesOrLimitsAreNotValid() throws Exception {
        SplashView view = new SplashView(activity);
        activity.setContentView(view);
        view.init("vslot", "key");
        ZipAdController zip = controller(view);
        WqKeyValueStore ads = new WqKeyValueStore(activity, "adstore-vslot");
        String url = server.url("/ad.zip");

        storeAd(zip, view, "vslot", ad(url));
        // The untouched ad from ad() is valid, which is the baseline for each variant below.
        assertTrue(zip.isAdValid(false));

        storeAd(zip, view, "vslot", ad(url).put("start_date", "2001-01-01").put("end_date", "2001-01-02"));
        // Dates in the past make the ad invalid and remove it from the slot store, leaving size 0.
        assertFalse(zip.isAdValid(false));
        assertEquals(0, ads.size());

        storeAd(zip, view, "vslot", ad(url).put("time_frame", new JSONArray().put(new JSONArray().put("00:00:00").put("00:00:00"))));
        // A time frame of zero length makes the ad invalid, yet it stays in the store, leaving
        // size 1.
        assertFalse(zip.isAdValid(false));
        assertEquals(1, ads.size());

        storeAd(zip, view, "vslot", ad(url));
        FileMapStore limits = (FileMapStore) shadowOf(view.getAdView()).getJavascriptInterface("WQLimitViewControllerBridge");
        limits.setItem("adId-7", "0");
        // A remaining view limit of 0 on adId-7 makes the ad invalid and removes it from the
        // store.
        assertFalse(zip.isAdValid(false));
        assertEquals(0, ads.size());

        storeAd(zip, view, "vslot", ad(url));
        // The folder's modification time no longer matches the one storeAd saved, and that
        // mismatch alone makes the ad invalid.
        new File(zip.getZipAdFoler(url)).setLastModified(1000);
        assertFalse(zip.isAdValid(false));

        storeAd(zip, view, "vslot", ad(url));
        String today = SdkUtils.formatCurrentTime(3);
        WqKeyValueStore daily = new WqKeyValueStore(activity);
        daily.setItem("daily_view_limit", "{\"vslot\":2}");
        // Limit 2 for the slot with a sum of 2 dated today blocks the ad; the same sum dated
        // another day lets it through and resets daily_view_sum to an empty object.
        daily.setItem("daily_view_sum", "{\"date\":\"" + today + "\",\"vslot\":2}");
        assertFalse(zip.isAdValid(false));
        daily.setItem("daily_view_sum", "{\"date\":\"2001-01-01\",\"vslot\":2}");
        assertTrue(zip.isAdValid(false));
        assertEquals("{}", daily.getItem("daily_view_sum"));
    }

    @Test
    public void thePageCannotReachOutsideTheZipFolder() throws Exception {
        SplashView view = new SplashView(activity);
        activity.setContentView(view);
        view.init("pslot", "key");
        ZipAdController zip = controller(view);
        File outside = TestSupport.write(new File(SdkUtils.baseDir, "secret.txt"), "s");
        // A path that starts inside splashDir but climbs out through .. to a file in baseDir.
        String escape = SdkUtils.splashDir + "/../secret.txt";
        // Refused paths read as time "0" and as not existing, and listing baseDir itself gives an
        // empty string.
        assertEquals("0", zip.getLastModifiedTime(escape));
        assertFalse(zip.pathExists(escape));
        assertEquals("", zip.listFiles(SdkUtils.baseDir));
        File archive = new File(SdkUtils.baseDir, "a.zip");
        java.nio.file.Files.write(archive.toPath(), zip("x.txt", "x"));
        // Unpacking is refused when the target folder lies outside the ad folders.
        assertFalse(zip.unZipLocalFile(archive.getPath(), SdkUtils.baseDir + "/elsewhere"));
        zip.removeFolder(SdkUtils.baseDir);
        // The pause gives any background removal time to act before the test checks that the
        // outside file survived.
        Thread.sleep(200);
        assertTrue(outside.exists());

        File inside = TestSupport.write(new File(SdkUtils.splashDir, "kept/x.txt"), "x");
        // Inside splashDir the same calls work, and listFiles renders names as a bracketed list,
        // here [x.txt].
        assertTrue(zip.pathExists(inside.getPath()));
        assertEquals("[x.txt]", zip.listFiles(inside.getParent()));
    }
}

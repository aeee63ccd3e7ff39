/*
 * Robolectric tests for the bridge objects a page talks to, each built around one AdWebView so
 * that work finishing on a background thread reports back by loading a javascript: URL into it.
 * The script helper waits for such a load and strips the scheme, which lets tests check callback
 * names and arguments such as done(true,"ok"). The server and the static adServerUrl are set per
 * test and reset afterwards, while each test clears at its own start the stores it uses.
 */
package com.dordarel.vwetr.ad.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dordarel.vwetr.ad.sdk.AdWebView;
import com.dordarel.vwetr.g.sdk.transfer.SdkUtils;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ws.galvatro.zx0jl.LocalServer;
import ws.galvatro.zx0jl.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BridgesTest {

    private Activity activity;
    private AdWebView page;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.phone();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh page per test, so the last loaded URL seen by script() belongs to this test.
        page = new AdWebView(activity);
        server = new LocalServer();
        SdkUtils.adServerUrl = "http://127.0.0.1:" + server.port();
    }

    @After
    public void tearDown() {
        server.stop();
        SdkUtils.adServerUrl = "http://127.0.0.1";
    }

    /** The script the page was last asked to run, once the main looper has run it. */
    private String script() {
        // Callbacks run after background work, so the helper polls until a javascript: load
        // appears. It returns the latest load, which means a second callback needs its own, more
        // specific wait.
        TestSupport.waitFor(() -> {
            String url = shadowOf(page).getLastLoadedUrl();
            return url != null && url.startsWith("javascript:");
        });
        return shadowOf(page).getLastLoadedUrl().substring("javascript:".length());
    }

    @Test
    public void keyValueStoresKeepWhatThePageSets() {
        WqKeyValueStore prefs = new WqKeyValueStore(page, activity);
        prefs.clear();
        FileMapStore file = new FileMapStore(activity, "bridges.test");
        file.clear();
        prefs.setItem("a", "1");
        file.setItem("a", "1");
        prefs.setItem("b", "2");
        file.setItem("b", "2");
        // The same checks run against both store kinds: a missing key reads as "", contains and
        // size see both keys, and after removing "a" getAllItems renders what is left as a JSON
        // object.
        for (BaseTracker store : new BaseTracker[] { prefs, file }) {
            boolean isPrefs = store == prefs;
            assertEquals("1", isPrefs ? prefs.getItem("a") : file.getItem("a"));
            assertEquals("", isPrefs ? prefs.getItem("zz") : file.getItem("zz"));
            assertTrue(isPrefs ? prefs.contains("b") : file.contains("b"));
            assertEquals(2, isPrefs ? prefs.size() : file.size());
            if (isPrefs) {
                prefs.removeItem("a");
            } else {
                file.removeItem("a");
            }
            assertEquals("{\"b\":\"2\"}", isPrefs ? prefs.getAllItems() : file.getAllItems());
        }
        prefs.clear();
        file.clear();
        assertEquals(0, prefs.size());
        assertEquals(0, file.size());

        // The next page address and its expiry string are stored as given and read back unchanged.
        prefs.setNextClientHtmlURL("http://n.example/c.html", "2030-01-01 00:00:00");
        assertEquals("http://n.example/c.html", prefs.getNextClientHtmlUrl());
        assertEquals("2030-01-01 00:00:00", prefs.getNextClientHtmlExpireTime());
    }

    @Test
    public void failedUrlsAreKeptValidOnlyResentAndTrimmed() {
        FailUrlStore store = new FailUrlStore(activity);
        store.removeAllFailUrls();
        // A string that is not a URL is not stored, so the count stays 0.
        store.saveFailUrl("not a url");
        assertEquals(0, store.getFailUrlCount(0));
        server.on("/bad", exchange -> LocalServer.reply(exchange, 500, new byte[0]));
        store.saveFailUrl(server.url("/good"));
        store.saveFailUrl(server.url("/bad"));
        // /good has no route and gets the server's default success reply, so resending removes it;
        // the 500 from /bad keeps that entry, listed with a trailing newline.
        store.resendFailInfos();
        assertEquals(server.url("/bad") + "\n", store.getFailUrlsString());

        store.removeAllFailUrls();
        // Of 201 saves, 181 remain and entries 0 through 19 are gone, so the list begins at /20:
        // the oldest entries are dropped first.
        for (int i = 0; i < 201; i++) {
            store.saveFailUrl("http://f.example/" + i);
        }
        assertEquals(181, store.getFailUrlCount(0));
        assertTrue(store.getFailUrlsString().startsWith("http://f.example/20\n"));
    }

    @Test
    public void httpRequestsGetPostAndAnswerThroughThePage() throws Exception {
        server.on("/missing", exchange -> LocalServer.reply(exchange, 404, new byte[0]));
        HttpRequestBridge http = new HttpRequestBridge(activity, page);
        assertEquals("true:ok", http.doHttpRequest("get", server.url("/g")));
        assertEquals("GET", server.take().method);
        // For post, the query moves into the body: the server sees the path /p alone, with a=1 and
        // b=two in the body text.
        assertEquals("true:ok", http.doHttpRequest("post", server.url("/p?a=1&b=two")));
        LocalServer.Request post = server.take();
        assertEquals("POST", post.method);
        assertEquals("/p", post.uri);
        String body = post.bodyText();
        assertTrue(body, body.contains("a=1") && body.contains("b=two"));
        // A parameter with an empty value is still sent, as a=&.
        assertEquals("true:ok", http.doHttpRequest("post", server.url("/p?a=&b=two")));
        assertTrue(server.take().bodyText().contains("a=&"));
        // A 404 answer comes back as a "false:" result, and the same address counts as
        // unreachable.
        assertTrue(http.doHttpRequest("get", server.url("/missing")).startsWith("false:"));
        assertTrue(http.isUrlReachable(server.url("/g")));
        assertFalse(http.isUrlReachable(server.url("/missing")));

        http.doHttpRequestThread("get", server.url("/g"), "done");
        // The threaded form calls the named page function with the outcome and the body as a
        // quoted string.
        assertEquals("done(true,\"ok\")", script());
        server.on("/json", exchange -> LocalServer.reply(exchange, 200, "{\"a\":1}".getBytes()));
        http.doHttpRequestThread("get", server.url("/json"), "json");
        // The earlier done(...) load would already satisfy script()'s own wait, so this waits for
        // the json callback before reading it.
        TestSupport.waitFor(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:json"));
        // A JSON body is passed to the callback unquoted, as an object literal rather than a
        // string.
        assertEquals("json(true,{\"a\":1})", script());
    }

    @Test
    public void theSdCardCacheDownloadsReadsAndRemoves() throws Exception {
        server.on("/file.bin", exchange -> LocalServer.reply(exchange, 200, "cached bytes".getBytes()));
        SdCardCache cache = new SdCardCache(page, activity);
        String url = server.url("/file.bin");
        // Removes any file an earlier run cached for this address, so the first isFileCached is
        // false.
        cache.removeCache(url);
        assertTrue(cache.isSDCardEnable());
        assertFalse(cache.isFileCached(url));
        assertTrue(cache.writeCache(url));
        assertTrue(cache.isFileCached(url));
        // The cached file is named by the MD5 of the address inside cacheDir, and readCache
        // returns its absolute path.
        assertEquals(new File(SdkUtils.cacheDir, SdkUtils.md5(url)).getAbsolutePath(), cache.readCache(url));
        assertEquals("cached bytes", new String(Files.readAllBytes(new File(cache.readCache(url)).toPath())));
        assertTrue(cache.removeCache(url));
        assertFalse(cache.isFileCached(url));

        cache.setDownloadEnabled(false);
        // With downloads switched off, writeCache fails and nothing is cached.
        assertFalse(cache.writeCache(url));
        assertFalse(cache.isFileCached(url));
        cache.setDownloadEnabled(true);
        // The two-argument form works in the background and reports to the named page function,
        // here cached(true).
        cache.writeCache(url, "cached");
        assertEquals("cached(true)", script());

        server.on("/gone.bin", exchange -> LocalServer.reply(exchange, 404, "not here".getBytes()));
        // A 404 answer is not cached, even though the server sent a body.
        assertFalse(cache.writeCache(server.url("/gone.bin")));
        assertFalse(cache.isFileCached(server.url("/gone.bin")));

        assertEquals(SdkUtils.cacheDir, cache.getCachePath());
        String moved = cache.setCachePath("other");
        // The new cache path is built under external storage from the relative name given.
        assertEquals(android.os.Environment.getExternalStorageDirectory() + File.separator + "other", moved);
    }

    @Test
    public void trackingsAreSavedPerAdUploadedAsJsonAndThenCleared() throws Exception {
        TrackReporter tracker = new TrackReporter(activity, page, "tslot", "tkey");
        new WqKeyValueStore(activity, "track-tslot").clear();
        // Two views and one click for ad-12 are saved in the slot's track store; the upload then
        // reports adid 12 from that key.
        tracker.saveNotifyView("ad-12");
        tracker.saveNotifyView("ad-12");
        tracker.saveNotifyClick("ad-12");
        tracker.sendTrackingsThread("sent");
        assertTrue(script().startsWith("sent(true, "));

        LocalServer.Request upload = server.take();
        assertEquals("/wqsdk/upload_tracking", upload.uri);
        // The body is URL-encoded JSON followed by one extra character, which the test cuts off
        // before parsing.
        String json = URLDecoder.decode(upload.bodyText(), "UTF-8");
        JSONObject sent = new JSONObject(json.substring(0, json.length() - 1));
        assertEquals("tslot", sent.getString("as"));
        assertEquals("tkey", sent.getString("key"));
        JSONObject ad = sent.getJSONArray("ads").getJSONObject(0);
        assertEquals(12, ad.getLong("adid"));
        assertEquals(2, ad.getJSONArray("views").length());
        assertEquals(1, ad.getJSONArray("clicks").length());
        // A successful upload empties the track store, so the next send answers FALSE with "no
        // trackings.".
        assertEquals(0, new WqKeyValueStore(activity, "track-tslot").size());
        Object[] none = tracker.sendTrackings();
        assertEquals(Boolean.FALSE, none[0]);
        assertEquals("no trackings.", none[1]);

        java.util.concurrent.CountDownLatch uploading = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch answer = new java.util.concurrent.CountDownLatch(1);
        // This handler holds the upload open until the test releases it, so a click can be saved
        // while the send is still in flight.
        server.on("/wqsdk/upload_tracking", exchange -> {
            uploading.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            LocalServer.reply(exchange, 200, "ok".getBytes());
        });
        tracker.saveNotifyView("ad-12");
        Thread sending = new Thread(tracker::sendTrackings);
        sending.start();
        uploading.await();
        Thread click = new Thread(() -> tracker.saveNotifyClick("ad-13"));
        click.start();
        // Gives the click thread time to try its save while the upload is blocked, before the
        // server is allowed to answer.
        Thread.sleep(300);
        answer.countDown();
        sending.join();
        click.join();
        // The click saved during the upload must survive the clearing that follows a successful
        // send.
        assertTrue(new WqKeyValueStore(activity, "track-tslot").contains("ad-13"));
    }
}

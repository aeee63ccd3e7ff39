/*
 * Exercises the report path under Robolectric. NotifyBridge calls add device parameters to a
 * report URL and send it to a LocalServer, a failed report is stored in the mz_monitor_log table,
 * and ReportCache trims that table and tracks retry counts. setUp clears the static state of
 * DeviceInfo, ReportCache and ReportSender so nothing cached carries over between tests. network()
 * sets the connectivity the code reads, and rows() reads the table back directly.
 */
package com.monitor.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.webkit.WebSettings;

import com.dordarel.vwetr.ad.sdk.base.NotifyBridge;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import tracking.provider.TrackingIdProvider;
import ws.galvatro.zx0jl.LocalServer;
import ws.galvatro.zx0jl.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    private Application app;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.phone();
        app = RuntimeEnvironment.getApplication();
        // Set before the singletons are reset, so the first DeviceInfo in each test reads droid-7.
        Settings.Secure.putString(app.getContentResolver(), "android_id", "droid-7");
        // Nulling each instance field forces getInstance to build a new object. Otherwise a
        // DeviceInfo from an earlier test would keep its cached android id.
        for (Class<?> type : new Class<?>[] { DeviceInfo.class, ReportCache.class }) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field worker = ReportSender.class.getDeclaredField("workerThread");
        worker.setAccessible(true);
        worker.set(null, null);
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Map<String, String> query(String uri) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        // Values are URL-decoded but keys are not. A pair without = maps to the empty string, and
        // a repeated key keeps its last value.
        for (String pair : new URI(uri).getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], java.net.URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        return params;
    }

    private void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network at all; any other type becomes a connected
        // NetworkInfo of that type.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The cached rows, oldest first, as timestamp, reporturl, retrytimes, panelId. */
    private java.util.List<String[]> rows() {
        // Opens the same database name and version the code under test writes, and reads columns
        // by index, so the first four columns must be in that order.
        SQLiteDatabase db = new MonitorDbHelper(app, "mzmonitor", 2).getReadableDatabase();
        Cursor cursor = db.query("mz_monitor_log", null, null, null, null, null, "timestamp ASC");
        java.util.List<String[]> rows = new java.util.ArrayList<String[]>();
        while (cursor.moveToNext()) {
            rows.add(new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3) });
        }
        cursor.close();
        db.close();
        return rows;
    }

    /**
     * No panelId is set, and the URL carries the timestamp so the rows stay distinct.
     */
    private static ContentValues row(int timestamp, int retries) {
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("reporturl", "http://r.metrics-one.example/v?t=" + timestamp);
        values.put("retrytimes", retries);
        return values;
    }

    @Test
    public void aReportReachesTheServerWithTheDeviceParametersBeforeTheTrailer() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        // a=1 must stay first and o=tail last, with the device parameters inserted between them.
        String url = "http://r.metrics-one.example:" + server.port() + "/v?a=1&o=tail";
        new NotifyBridge(app).mz_notifyView(url);
        LocalServer.Request request = server.take();
        assertNotNull(request);
        assertTrue(request.uri, request.uri.startsWith("/v?a=1&") && request.uri.endsWith("&o=tail"));
        Map<String, String> params = query(request.uri);
        assertEquals("droid-7", params.get("m1"));
        assertEquals(app.getString(ws.galvatro.zx0jl.R.string.app_name), params.get("mn"));
        assertEquals("ws.galvatro.zx0jl", params.get("mp"));
        assertEquals("0", params.get("mr"));
        assertEquals("0", params.get("mu"));
        // On Wi-Fi mw is 1, matching getNetworkType in the next test.
        assertEquals("1", params.get("mw"));
        assertEquals(android.os.Build.MODEL, params.get("md"));
        TrackingIdProvider.init(app);
        assertEquals(TrackingIdProvider.getId(), params.get("m0"));
        // mt is in seconds and must be within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(params.get("mt"))) < 60);
        // X-MZ-UIC is the md5 of the full URL as sent, host and port included, not of the path
        // alone.
        assertEquals(HttpReporter.md5("http://r.metrics-one.example:" + server.port() + request.uri), request.header("X-MZ-UIC"));
        assertEquals(WebSettings.getDefaultUserAgent(app), request.header("User-agent"));
    }

    @Test
    public void deviceInfoIsReadOnceButTheNetworkOnEveryCall() {
        network(ConnectivityManager.TYPE_WIFI);
        DeviceInfo info = DeviceInfo.getInstance(app);
        // The network type is read fresh on each call: 1 for Wi-Fi, 2 for mobile, 0 for none. The
        // android id stays as read when the instance was built.
        assertEquals("1", info.getNetworkType());
        Settings.Secure.putString(app.getContentResolver(), "android_id", "changed");
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals("2", info.getNetworkType());
        network(-1);
        assertEquals("0", info.getNetworkType());
        assertEquals("droid-7", DeviceInfo.getInstance(app).getAndroidId());
    }

    @Test
    public void onlyMonitorHostsAreReported() throws Exception {
        // A monitor host must be a subdomain: the bare domain, a look-alike suffix and text that
        // is not a URL all fail.
        assertTrue(ReportSender.isMonitorUrl("http://a.metrics-two.example/x"));
        assertFalse(ReportSender.isMonitorUrl("http://metrics-one.example/x"));
        assertFalse(ReportSender.isMonitorUrl("http://a.metrics-one.example.evil/x"));
        assertFalse(ReportSender.isMonitorUrl("not a url"));
        // The local server's own URL fails that check, so nothing arrives within 300 ms.
        new NotifyBridge(app).mz_notifyClick(server.url("/v?a=1"));
        Thread.sleep(300);
        assertNull(server.poll());
    }

    @Test
    public void aLocationAnswerIsFollowed() throws Exception {
        // The 302 points the client to /landing, and the two takes show both requests in order.
        server.on("/v", exchange -> {
            exchange.getResponseHeaders().add("Location", server.url("/landing"));
            LocalServer.reply(exchange, 302, new byte[0]);
        });
        new NotifyBridge(app).mz_reportAction("http://r.metrics-two.example:" + server.port() + "/v?a=1");
        assertTrue(server.take().uri.startsWith("/v?a=1"));
        assertEquals("/landing", server.take().uri);
    }

    @Test
    public void aFailedReportIsKeptAndNothingIsSentOrKeptWithoutNetwork() throws Exception {
        // Every /v request gets a 500, so the report is cached with its timestamp, URL and panel
        // id; the panel id also travels as the x parameter.
        server.on("/v", exchange -> LocalServer.reply(exchange, 500, new byte[0]));
        ReportTask task = new ReportTask(app);
        String url = "http://r.metrics-one.example:" + server.port() + "/v?a=1";
        task.setParams(url, 0, 1700000000, "panel", null);
        task.report();
        String[] kept = rows().get(0);
        assertEquals("1700000000", kept[0]);
        assertEquals(url, kept[1]);
        assertEquals("panel", kept[3]);
        assertEquals("panel", query(server.take().uri).get("x"));

        // Without a network the second report is neither sent nor cached, so one row remains.
        network(-1);
        task = new ReportTask(app);
        task.setParams(url, 0, 1700000100, null, null);
        task.report();
        assertEquals(1, rows().size());
        assertNull(server.poll());
    }

    @Test
    public void theCacheRetriesExpiresAndKeepsAtMostAHundredRows() {
        ReportCache cache = ReportCache.getInstance(app);
        // now-1000 through now-901 fill the cache to 100 rows. Saving now pushes out the oldest,
        // leaving now-999 first and now last.
        int now = (int) (System.currentTimeMillis() / 1000);
        for (int i = 0; i < 100; i++) {
            cache.save(row(now - 1000 + i, 0));
        }
        cache.save(row(now, 0));
        java.util.List<String[]> rows = rows();
        assertEquals(100, rows.size());
        assertEquals(String.valueOf(now - 999), rows.get(0)[0]);
        assertEquals(String.valueOf(now), rows.get(99)[0]);

        // Saving a timestamp that already exists updates its retry count instead of adding a row.
        cache.save(row(now - 999, 5));
        assertEquals("5", rows().get(0)[2]);
        // A save with 19 retries removes the now-998 row, leaving 99 rows with now-997 second.
        cache.save(row(now - 998, 19));
        assertEquals(99, rows().size());
        assertEquals(String.valueOf(now - 997), rows().get(1)[0]);

        // A row 31 days old is first stored as the new oldest row. Saving it again with retries
        // removes it, returning to 99 rows with now-999 first.
        int old = now - 31 * 24 * 3600;
        cache.save(row(old, 0));
        assertEquals(String.valueOf(old), rows().get(0)[0]);
        cache.save(row(old, 3));
        assertEquals(99, rows().size());
        assertEquals(String.valueOf(now - 999), rows().get(0)[0]);
    }
}

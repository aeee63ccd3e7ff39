/*
 * Robolectric tests for FileDownloader, started through SdCardCache.wqDownload or
 * FileDownloader.download. A finished download lands in the download folder with nothing left in
 * the temp folder, is announced by a toast and a notification, and is reported to /dlc.html with
 * the ad id taken from the file address. setUp removes the download folder and pending fail URLs
 * so earlier runs cannot satisfy an exists check or a fail count; tests also read and fill the
 * static activeTasks set directly to simulate busy downloads.
 */
package com.dordarel.vwetr.g.sdk.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dordarel.vwetr.ad.sdk.base.FailUrlStore;
import com.dordarel.vwetr.ad.sdk.base.SdCardCache;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ws.galvatro.zx0jl.LocalServer;
import ws.galvatro.zx0jl.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private Activity activity;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.phone();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = new LocalServer();
        SdkUtils.adServerUrl = "http://127.0.0.1:" + server.port();
        new SdCardCache(activity).deleteDir(SdkUtils.downloadDir);
        new FailUrlStore(activity).removeAllFailUrls();
    }

    @After
    public void tearDown() {
        server.stop();
        SdkUtils.adServerUrl = "http://127.0.0.1";
    }

    private Notification notification(int index) {
        // Notifications the shadow manager has recorded, read by the order in which they were
        // posted.
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().get(index);
    }

    @Test
    public void aNewFileIsDownloadedMovedAndReported() throws Exception {
        server.on("/files/report.pdf", exchange -> LocalServer.reply(exchange, 200, "pdf bytes".getBytes()));
        // The ad=9 query reaches the server unchanged and also sets the ad id in the report.
        String url = server.url("/files/report.pdf?ad=9");
        new SdCardCache(activity).wqDownload(url);
        File target = new File(SdkUtils.downloadDir, "report.pdf");
        // The download runs in the background, so the test waits for the file before checking its
        // content.
        TestSupport.waitFor(() -> target.exists());
        assertEquals("pdf bytes", new String(Files.readAllBytes(target.toPath())));
        assertFalse(new File(SdkUtils.tempDir, "report.pdf").exists());
        assertEquals("Download finished: " + target.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertEquals(android.R.drawable.stat_sys_download_done, notification(0).icon);
        assertEquals("/files/report.pdf?ad=9", server.take().uri);
        LocalServer.Request report = server.take();
        // After the file request, a report request arrives carrying the same ad id and a time
        // parameter.
        assertTrue(report.uri, report.uri.startsWith("/dlc.html?ad=9&time="));
        // A finished download leaves activeTasks, so the same address could be started again.
        assertFalse(FileDownloader.activeTasks.contains(url));

        FileDownloader.download(activity, url, "report.pdf");
        // With the file already in the download folder, a second download stops with a toast
        // naming the folder.
        assertEquals("report.pdf already exists in:" + SdkUtils.downloadDir, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedReportIsKeptForLater() throws Exception {
        // The report fails with 500 while the file itself gets the server's default reply, so the
        // report alone is what goes wrong.
        server.on("/dlc.html", exchange -> LocalServer.reply(exchange, 500, new byte[0]));
        String url = server.url("/b.txt?ad=2");
        FileDownloader.download(activity, url, "b.txt");
        TestSupport.waitFor(() -> new FailUrlStore(activity).getFailUrlCount(0) == 1);
        // The failed report is kept in FailUrlStore as the full ad-server address for a later
        // resend.
        assertTrue(new FailUrlStore(activity).getFailUrlsString().startsWith(SdkUtils.adServerUrl + "/dlc.html?ad=2&time="));
    }

    @Test
    public void aFailedDownloadLeavesNoFileAndTellsSo() throws Exception {
        server.on("/gone.zip", exchange -> LocalServer.reply(exchange, 404, new byte[0]));
        String url = server.url("/gone.zip");
        FileDownloader.download(activity, url, "gone.zip");
        // Waiting until the address leaves activeTasks marks the end of the failed attempt.
        TestSupport.waitFor(() -> !FileDownloader.activeTasks.contains(url));
        assertEquals(android.R.drawable.stat_notify_error, notification(0).icon);
        assertFalse(new File(SdkUtils.tempDir, "gone.zip").exists());
        assertFalse(new File(SdkUtils.downloadDir, "gone.zip").exists());
    }

    @Test
    public void aRunningUrlAFullQueueAndAnExistingApkAreNotDownloadedAgain() throws Exception {
        FileDownloader.activeTasks.add("http://busy.example/a.txt");
        FileDownloader.download(activity, "http://busy.example/a.txt", "a.txt");
        // An address already in activeTasks is not fetched again; the toast joins file name and
        // text with no space.
        assertEquals("a.txtDownloading...", ShadowToast.getTextOfLatestToast());
        // These 30 entries plus the earlier one make 31 active tasks, enough for the queue-full
        // message.
        for (int i = 0; i < 30; i++) {
            FileDownloader.activeTasks.add("http://busy.example/" + i);
        }
        FileDownloader.download(activity, "http://busy.example/new.txt", "new.txt");
        assertEquals("Current download queue is full, please try again later", ShadowToast.getTextOfLatestToast());
        // activeTasks is static, so it is cleared here before the next case and the next test.
        FileDownloader.activeTasks.clear();

        File apk = new File(SdkUtils.appsDir, "app.apk");
        apk.getParentFile().mkdirs();
        // The apk's bytes come from the build's resources.ap_ file; with the apk already present,
        // download starts an ACTION_VIEW intent typed as a package archive instead of fetching it.
        Files.copy(Paths.get("target/resources.ap_"), apk.toPath());
        FileDownloader.download(activity, "http://busy.example/app.apk", "app.apk");
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
    }
}

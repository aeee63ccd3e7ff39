/*
 * Downloads a file from a url in the background while showing its progress in a status-bar
 * notification, then moves it into place and, for an installable package, opens the installer.
 * download is the entry point: it rejects a url already in progress, opens or reports a file
 * already on disk, caps concurrent tasks, and otherwise creates an instance. Each instance posts
 * message 0 to its own handler, which builds the notification and starts DownloadTask on a new
 * thread. That thread posts progress (1), success (2) or failure (-1) back, so all notification
 * and file-moving work happens on the handler's thread.
 */
package com.dordarel.vwetr.g.sdk.transfer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dordarel.vwetr.ad.sdk.base.FailUrlStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

public final class FileDownloader
{
    /**
     * Set by each new instance to the application context, and read by the handler and by the
     * report thread.
     */
    static Context appContext = null;
    /**
     * Urls of downloads in progress. The constructor adds each one, and the handler removes it on
     * success or failure, so the url can be started again afterwards.
     */
    public static Vector<String> activeTasks = new Vector<String>();
    /**
     * Incremented per instance to give each task its own notification id and pending-intent
     * request code.
     */
    public static int taskCounter = 0;
    /**
     * Each text table is indexed by langIndex, with the third entry in English.
     */
    private static final String[] startDownloadText = { "开始下载", "開始下載",
            "Start download" };
    private static final String[] prepareDownloadText = { "准备下载", "準備下載",
            "Prepare download" };
    private static final String[] downloadingText = { "正在下载", "正在下載",
            "Downloading" };
    private static final String[] finishedText = { "下载完毕", "下載完畢",
            "Download finished" };
    private static final String[] failedText = { "下载失败", "下載失敗",
            "Download failed" };
    private static final String[] existsText = { "已存在", "已存在",
            " already exists in" };
    private static final String[] queueFullText = { "当前下载队列已满, 请稍后再试",
            "當前下載隊列已滿, 請稍後再試",
            "Current download queue is full, please try again later" };
    /**
     * Shared by all tasks and overwritten by every download call, so a running task shows text in
     * the language of the most recent call.
     */
    private static int langIndex = 2;
    private File targetFile = null;
    /**
     * Data is written to a file of the same name in SdkUtils.tempDir and renamed to targetFile
     * only on success, so a partial download never appears under the final name.
     */
    private File tempFile = null;
    private String url = "";
    private String fileName = "";
    private int notifyId = 0;
    private NotificationManager notificationManager = null;
    private Notification notification = null;
    private PendingIntent pendingIntent = null;

    private FileDownloader(Context context, String url, String fileName)
    {
        appContext = context.getApplicationContext();
        // Package files go to SdkUtils.appsDir and everything else to SdkUtils.downloadDir;
        // download applies the same rule when it checks for an existing file.
        String basePath = fileName.endsWith(".apk") ? SdkUtils.appsDir
                : SdkUtils.downloadDir;
        taskCounter++;
        this.url = url;
        notifyId = taskCounter;
        this.fileName = fileName;
        targetFile = new File(basePath, this.fileName);
        tempFile = new File(SdkUtils.tempDir, this.fileName);

        activeTasks.add(url);

        // The handler field is initialized before this body runs, so it is already usable here.
        // Its what 0 message starts the notification and the worker thread.
        Message msg = handler.obtainMessage();
        msg.what = 0;
        handler.sendMessage(msg);
    }

    /**
     * Synchronized on the class so that the duplicate check, the queue limit and the registration
     * done by the constructor happen as one step.
     */
    public static synchronized void download(Context context, String url,
            String fileName)
    {
        langIndex = SdkUtils.getRegionType(context);

        // A url that is already downloading only gets a short toast of the file name plus the
        // downloading text; no second task is started.
        if (activeTasks.contains(url))
        {
            Toast.makeText(context,
                    fileName + downloadingText[langIndex] + "...",
                    Toast.LENGTH_SHORT).show();
        } else
        {
            String basePath = fileName.endsWith(".apk") ? SdkUtils.appsDir
                    : SdkUtils.downloadDir;
            File f = new File(basePath, fileName);
            if (f.exists())
            {
                // An existing package file is handed to openApk, which opens the installer or
                // deletes the file if it cannot be parsed. Other existing files just get a toast
                // naming the download directory.
                if (fileName.endsWith(".apk"))
                {
                    openApk(context, f);
                } else

                {
                    Toast.makeText(
                            context,
                            fileName + existsText[langIndex] + ":"
                                    + SdkUtils.downloadDir, Toast.LENGTH_SHORT)
                            .show();
                }
            } else
            {
                // The check runs before the constructor adds the url, so up to 31 tasks can be
                // active: with 30 in the list, a new one is still accepted.
                if (activeTasks.size() > 30)
                {
                    Toast.makeText(context, queueFullText[langIndex],
                            Toast.LENGTH_SHORT).show();
                } else
                {
                    new FileDownloader(context, url, fileName);
                }
            }
        }
    }

    /**
     * Returns the intent it launched. It returns an empty intent instead when the archive has no
     * readable package name, in which case the file is deleted, or when anything throws. Case 2
     * uses the result as the notification's tap action.
     */
    private static Intent openApk(Context context, File file)
    {
        Intent intent = new Intent();
        try
        {
            if (getPackageNameOf(context, file.getAbsolutePath()) == null)
            {
                file.delete();
            } else
            {
                Uri uri = Uri.fromFile(file);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri,
                        "application/vnd.android.package-archive");
                context.startActivity(intent);
            }
        } catch (Exception e)
        {
            intent = new Intent();
        }
        return intent;
    }

    /**
     * Returns null when the package manager cannot read the archive or throws, which openApk
     * treats as a file to delete.
     */
    private static String getPackageNameOf(Context context, String file)
    {
        String pkgName = null;
        try
        {
            PackageManager p = context.getPackageManager();
            PackageInfo info = p.getPackageArchiveInfo(file, PackageManager.GET_ACTIVITIES);
            if (info != null)
            {
                pkgName = info.packageName;
            }
        } catch (Exception e)
        {
        }
        return pkgName;
    }

    /**
     * Created with the no-argument constructor, so it delivers messages on the thread that
     * constructed the instance, and that thread needs a Looper. Message 0 is handled first because
     * the constructor posts it and the worker thread is only started inside case 0. So
     * notification and notificationManager are set before cases 1, 2 and -1 use them.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            String title;
            String currtime;
            switch (msg.what)
            {
            // Failure: the error text comes from the info entry of the message bundle, the partial
            // temp file is deleted, and the url is freed for a retry.
            case -1:
                String errMsg = msg.getData().getString("info");
                title = failedText[langIndex] + ": " + fileName;
                pendingIntent = PendingIntent.getActivity(appContext, notifyId,
                        new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
                notification.tickerText = title;
                notification.icon = android.R.drawable.stat_notify_error;
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.setLatestEventInfo(appContext, fileName,
                        failedText[langIndex] + ": " + errMsg, pendingIntent);
                tempFile.delete();
                notificationManager.notify(notifyId, notification);
                activeTasks.remove(url);
                break;
            // Start: builds an ongoing notification with an empty tap intent, using notifyId as
            // both the notification id and the request code, then launches the worker thread.
            case 0:
                notificationManager = (NotificationManager) appContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                long when = System.currentTimeMillis();
                String titleBegin = startDownloadText[langIndex] + ": "
                        + fileName;
                notification = new Notification(android.R.drawable.stat_sys_download, titleBegin, when);
                pendingIntent = PendingIntent.getActivity(appContext, notifyId,
                        new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
                notification.setLatestEventInfo(appContext, fileName,
                        prepareDownloadText[langIndex] + "...", pendingIntent);
                notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(notifyId, notification);

                new Thread(new FileDownloader.DownloadTask()).start();
                break;
            // Progress: info holds a percentage string such as 35%. The ongoing flag is replaced
            // by auto-cancel alone from the first update on.
            case 1:
                String percent = msg.getData().getString("info");
                currtime = downloadingText[langIndex] + ": " + percent;
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.setLatestEventInfo(appContext, fileName, currtime,
                        pendingIntent);
                notificationManager.notify(notifyId, notification);
                break;
            // Success: the temp file is renamed into the target location before anything uses
            // targetFile.
            case 2:
                title = finishedText[langIndex] + ": " + fileName;
                tempFile.renameTo(targetFile);
                currtime = finishedText[langIndex] + ": ";
                String msgTxt;
                // For a package, the installer is opened right away and the same intent becomes
                // the tap action. Other files get a toast with the saved path instead.
                if (fileName.endsWith(".apk"))
                {
                    Intent intent = openApk(appContext, targetFile);
                    pendingIntent = PendingIntent.getActivity(appContext,
                            notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    msgTxt = currtime + "100%";
                } else

                {
                    pendingIntent = PendingIntent.getActivity(appContext,
                            notifyId, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
                    msgTxt = currtime + targetFile.getAbsolutePath();
                    Toast toast = Toast.makeText(appContext, msgTxt,
                            Toast.LENGTH_LONG);
                    toast.show();
                }

                // report the finished download with the query part of its url
                String[] targets = url.split("\\?");
                // Only the text between the first ? and any second one is used. A url without a
                // query, or ending in a bare ?, splits into one element and sends no report.
                if (targets.length > 1)
                {
                    // Ensures a separator before the added time parameter. Example: a query id=7
                    // becomes id=7&time=<encoded current time>, and the report url is
                    // SdkUtils.adServerUrl + /dlc.html? + that text.
                    targets[1] = targets[1].endsWith("&") ? targets[1] : targets[1]
                            + "&";
                    try
                    {
                        targets[1] += ("time=" + URLEncoder.encode(
                                SdkUtils.formatCurrentTime(0), "UTF-8"));
                    } catch (UnsupportedEncodingException e)
                    {
                    }
                    final String urlReport = SdkUtils.adServerUrl + "/dlc.html?"
                            + targets[1];
                    // The report runs on its own thread so the handler thread does not wait on the
                    // network. A request that throws is handed to FailUrlStore.saveFailUrl instead
                    // of being dropped.
                    new Thread()
                    {
                        public void run()
                        {
                            try
                            {
                                HttpClientUtil.httpGet(urlReport);
                            } catch (Exception e)
                            {
                                new FailUrlStore(appContext)
                                        .saveFailUrl(urlReport);
                            }
                        }
                    }.start();
                }

                // The finished notification shows 100% for a package or the saved path otherwise,
                // and removing the url lets it be downloaded again.
                notification.tickerText = title;
                notification.icon = android.R.drawable.stat_sys_download_done;
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.setLatestEventInfo(appContext, fileName, msgTxt,
                        pendingIntent);
                notificationManager.notify(notifyId, notification);
                activeTasks.remove(url);
                break;
            }
        }
    };

    /**
     * Worker for one download. It sends exactly one message back to the handler: what 2 on
     * success, or -1 with an info text on failure.
     */
    final class DownloadTask implements Runnable
    {
        /**
         * Obtained once when the task is built. Its what starts at 2 and is switched to -1 on
         * either failure path, and every path sends it only once.
         */
        Message msg = FileDownloader.this.handler.obtainMessage();

        DownloadTask()
        {
        }

        public void run()
        {
            this.msg.what = 2;
            Bundle b = new Bundle();
            try
            {
                // A failure to create the directories or the temp file is reported as SDCard
                // Error! without contacting the server.
                FileDownloader.this.tempFile.getParentFile().mkdirs();
                FileDownloader.this.targetFile.getParentFile().mkdirs();
                if (!FileDownloader.this.tempFile.exists())
                {
                    FileDownloader.this.tempFile.createNewFile();
                }
            } catch (Exception e1)
            {
                e1.printStackTrace();
                this.msg.what = -1;
                b.putString("info", "SDCard Error!");
                this.msg.setData(b);
                FileDownloader.this.handler.sendMessage(this.msg);
                return;
            }
            try
            {
                long downloadSize = FileDownloader.this.downloadFile(
                        FileDownloader.this.url, FileDownloader.this.tempFile);
                // A result of zero bytes counts as a failure with the message failed.
                if (downloadSize > 0L)
                {
                    this.msg.setData(b);
                    FileDownloader.this.handler.sendMessage(this.msg);
                } else
                {
                    throw new Exception("failed");
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                // An exception without a message is reported as failed.
                String errmsg = e.getMessage() == null ? "failed"
                        : e.getMessage();
                this.msg.what = -1;
                b.putString("info", errmsg);
                this.msg.setData(b);
                FileDownloader.this.handler.sendMessage(this.msg);
            }
        }
    }

    /**
     * Streams the url into saveFile, overwriting it and posting progress messages to the handler,
     * and returns the number of bytes written.
     */
    private long downloadFile(String downloadUrl, File saveFile)
            throws Exception
    {
        long progres = 0L;
        long granulProgres = 0L;
        InputStream inputStream = null;
        FileOutputStream fos = null;
        HttpURLConnection conn = null;
        try
        {
            URL url = new URL(downloadUrl);
            conn = (HttpURLConnection) url.openConnection();
            // 30-second limits apply both to connecting and to each read.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");

            long contentLength = conn.getContentLength();
            // A 404 response is rejected explicitly with request failed...; any other status goes
            // on to getInputStream.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
            {
                throw new Exception("request failed...");
            }
            inputStream = conn.getInputStream();
            fos = new FileOutputStream(saveFile, false);
            byte[] buffer = new byte[4096];
            int readsize = 0;
            do
            {
                // The first pass writes zero bytes and, because granulProgres is still 0, posts 0%
                // before any data is read.
                fos.write(buffer, 0, readsize);

                progres += readsize;
                // post a progress update roughly every 5 percent
                if (granulProgres == 0L
                        || progres * 100L / contentLength - 5L > granulProgres)
                {
                    // granulProgres rises by 5 per post, so posts stay about 5 percentage points
                    // apart. Example: with a length of 100000, 12288 bytes is 12%, and 12 - 5 > 5
                    // posts 12% and raises the mark to 10; at 16384 bytes, 16 - 5 > 10 posts 16%.
                    granulProgres += 5L;
                    String percent = progres * 100L / contentLength + "%";
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    Bundle b = new Bundle();
                    b.putString("info", percent);
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
                // The loop ends when read returns -1 at the end of the stream, and that value is
                // never written or counted.
                readsize = inputStream.read(buffer);
            } while (readsize > 0);

            return progres;
        } finally
        {
            // Cleanup runs on success and on every exception, so the connection and both streams
            // are released either way.
            if (conn != null)
            {
                conn.disconnect();
            }
            if (inputStream != null)
            {
                inputStream.close();
            }
            if (fos != null)
            {
                fos.close();
            }
        }
    }
}

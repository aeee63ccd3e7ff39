package com.monitor.report;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.net.MalformedURLException;
import java.net.URL;

public final class ReportSender
{
  /**
   * One shared worker thread runs every report in post order, so the network and database work
   * stays off the caller's thread.
   */
  private static Handler workerHandler;
  private static HandlerThread workerThread = null;

  /**
   * Synchronized so that concurrent first calls start only one thread and one handler.
   */
  private static synchronized void startWorkerThread()
  {
    if (workerThread == null) {
      workerThread = new HandlerThread("MZMonitor");
      workerThread.start();
      workerHandler = new Handler(workerThread.getLooper());
    }
  }

  public static void sendReport(final Context paramContext, final String paramString)
  {
    // New reports start with a retry count of zero and are stamped with the time of the call, not
    // the time the task runs.
    final Integer localInteger1 = Integer.valueOf(0);
    final Integer localInteger2 = HttpReporter.currentTimeSeconds();
    startWorkerThread();
    workerHandler.post(new Runnable()
    {
      public final void run()
      {
        ReportTask localReportTask = new ReportTask(paramContext);
        localReportTask.setParams(paramString, localInteger1, localInteger2, null, null);
        localReportTask.report();
      }
    });
  }

  /**
   * Matches on host suffix only, so the bare domains without a subdomain do not match. A malformed
   * or null-host-free URL yields false.
   */
  public static boolean isMonitorUrl(String paramString)
  {
    boolean bool = false;
    try
    {
      String str = new URL(paramString).getHost();
      if (str.endsWith(".metrics-one.example"))
        bool = true;
      else if (str.endsWith(".metrics-two.example"))
        bool = true;
    }
    catch (MalformedURLException localMalformedURLException)
    {
    }
    return bool;
  }
}

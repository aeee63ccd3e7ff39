/*
 * Queues reports onto one background thread, created on first use and kept for the life of the
 * process, so reports run one at a time in the order they were posted. It also tells whether a URL
 * points at a monitoring host.
 */
package com.monitor.report;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.net.MalformedURLException;
import java.net.URL;

public final class ReportSender
{
  private static Handler workerHandler;
  private static HandlerThread workerThread = null;

  private static synchronized void startWorkerThread()
  {
    if (workerThread == null) {
      workerThread = new HandlerThread("MZMonitor");
      workerThread.start();
      workerHandler = new Handler(workerThread.getLooper());
    }
  }

  public static void sendReport(final Context context, final String reportUrl)
  {
    final Integer retryTimes = Integer.valueOf(0);
    // The time is taken at call time, before queueing, so it marks when the report was requested.
    final Integer timestamp = HttpReporter.currentTimeSeconds();
    startWorkerThread();
    workerHandler.post(new Runnable()
    {
      public final void run()
      {
        ReportTask task = new ReportTask(context);
        task.setParams(reportUrl, retryTimes, timestamp, null, null);
        task.report();
      }
    });
  }

  public static boolean isMonitorUrl(String url)
  {
    boolean isMonitor = false;
    try
    {
      String host = new URL(url).getHost();
      // The leading dot means a.metrics-one.example matches but bare metrics-one.example does not;
      // an unparsable URL gives false.
      if (host.endsWith(".metrics-one.example"))
        isMonitor = true;
      else if (host.endsWith(".metrics-two.example"))
        isMonitor = true;
    }
    catch (MalformedURLException e)
    {
    }
    return isMonitor;
  }
}

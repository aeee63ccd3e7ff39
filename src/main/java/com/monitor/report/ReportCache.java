/*
 * Keeps reports whose sending failed in the mzmonitor database, capped at 100 rows. save is the
 * only public entry, and it chooses between insert, update and delete from the report's retry
 * count and age. Each private step opens its own helper and database and closes them before
 * returning. All methods synchronize on the single shared instance, so steps never interleave.
 */
package com.monitor.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class ReportCache
{
  private static Integer dbVersion = Integer.valueOf(2);
  private static final Integer MAX_CAPACITY = Integer.valueOf(100);
  private static Integer maxRetries = Integer.valueOf(20);
  /**
   * Thirty days in seconds: 30 × 86400 = 2592000.
   */
  private static final Integer expireSeconds = Integer.valueOf(2592000);
  private static ReportCache instance = null;
  private Context context;

  private ReportCache(Context context)
  {
    this.context = context;
  }

  /**
   * The first caller's context is the one kept. The application context object serves as the lock,
   * so any component of the app shares it.
   */
  protected static ReportCache getInstance(Context context)
  {
    synchronized (context.getApplicationContext())
    {
      if (instance == null)
        instance = new ReportCache(context);
      return instance;
    }
  }

  private synchronized void insertLog(ContentValues values)
  {
    MonitorDbHelper helper = new MonitorDbHelper(this.context, "mzmonitor", dbVersion.intValue());
    SQLiteDatabase db = helper.getWritableDatabase();
    db.insert("mz_monitor_log", null, values);
    db.close();
    helper.close();
  }

  private synchronized void deleteLog(Integer timestamp)
  {
    MonitorDbHelper helper = new MonitorDbHelper(this.context, "mzmonitor", dbVersion.intValue());
    SQLiteDatabase db = helper.getWritableDatabase();
    db.delete("mz_monitor_log", "timestamp=?", new String[] { String.valueOf(timestamp) });
    helper.close();
    db.close();
    helper.close();
  }

  private synchronized void updateLog(Integer timestamp, ContentValues values)
  {
    MonitorDbHelper helper = new MonitorDbHelper(this.context, "mzmonitor", dbVersion.intValue());
    SQLiteDatabase db = helper.getWritableDatabase();
    db.update("mz_monitor_log", values, "timestamp=?", new String[] { String.valueOf(timestamp) });
    db.close();
    helper.close();
  }

  private synchronized void deleteOldest()
  {
    MonitorDbHelper helper = new MonitorDbHelper(this.context, "mzmonitor", dbVersion.intValue());
    SQLiteDatabase db = helper.getWritableDatabase();
    // Sorting by timestamp ascending with a limit of 1 returns the row with the smallest
    // timestamp, the earliest stored report.
    Cursor cursor = db.query("mz_monitor_log", null, "timestamp", null, null, null, "timestamp ASC", "1");
    cursor.moveToFirst();
    Integer oldest = Integer.valueOf(cursor.getInt(cursor.getColumnIndex("timestamp")));
    cursor.close();
    db.delete("mz_monitor_log", "timestamp=?", new String[] { String.valueOf(oldest) });
    db.close();
    helper.close();
  }

  /**
   * Takes a failed report. The retry count decides its fate: at 19 or more (maxRetries - 1) the
   * row is removed. Above 0 it is updated, or removed if older than 30 days. At 0, a new row is
   * written, in place of the oldest one when the cache is full.
   */
  public final synchronized void save(ContentValues values)
  {
    Integer retryTimes = values.getAsInteger("retrytimes");
    if (retryTimes.intValue() >= -1 + maxRetries.intValue())
    {
      deleteLog(values.getAsInteger("timestamp"));
    }
    else if (retryTimes.intValue() > 0)
    {
      Integer timestamp = values.getAsInteger("timestamp");
      // This is the cutoff in seconds; e.g. at now = 3000000 it is 408000, so a report stamped
      // 400000 with a positive retry count is deleted rather than updated.
      Integer expiry = Integer.valueOf((int)(System.currentTimeMillis() / 1000L) - expireSeconds.intValue());
      if (timestamp.intValue() < expiry.intValue())
      {
        System.out.println("log exprired.");
        deleteLog(timestamp);
      }
      else
      {
        System.out.println("add retrytimes.");
        updateLog(timestamp, values);
      }
    }
    else if (isFull())
    {
      System.out.println("over capacity");
      deleteOldest();
      insertLog(values);
    }
    else
    {
      System.out.println("write db");
      insertLog(values);
    }
  }

  private synchronized boolean isFull()
  {
    MonitorDbHelper helper = new MonitorDbHelper(this.context, "mzmonitor", dbVersion.intValue());
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor cursor = db.query("mz_monitor_log", new String[] { "timestamp" }, null, null, null, null, null);
    int i = cursor.getCount();
    cursor.close();
    db.close();
    helper.close();
    // Rows are counted by reading every timestamp, and 100 or more means full.
    return i >= MAX_CAPACITY.intValue();
  }
}

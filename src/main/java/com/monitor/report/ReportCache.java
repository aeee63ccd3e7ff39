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
   * 2592000 seconds is 30 days: retried rows older than this are dropped instead of updated.
   */
  private static final Integer expireSeconds = Integer.valueOf(2592000);
  private static ReportCache instance = null;
  private Context context;

  private ReportCache(Context paramContext)
  {
    this.context = paramContext;
  }

  protected static ReportCache getInstance(Context paramContext)
  {
    synchronized (paramContext.getApplicationContext())
    {
      if (instance == null)
        instance = new ReportCache(paramContext);
      ReportCache localReportCache = instance;
      return localReportCache;
    }
  }

  /**
   * Each operation opens and closes its own helper and database. The methods are synchronized so
   * that writes from different threads do not interleave.
   */
  private synchronized void insertLog(ContentValues paramContentValues)
  {
    MonitorDbHelper localMonitorDbHelper = new MonitorDbHelper(this.context, "mzmonitor", dbVersion.intValue());
    SQLiteDatabase localSQLiteDatabase = localMonitorDbHelper.getWritableDatabase();
    // timestamp is the primary key, so a second report in the same second fails to insert.
    localSQLiteDatabase.insert("mz_monitor_log", null, paramContentValues);
    localSQLiteDatabase.close();
    localMonitorDbHelper.close();
  }

  private synchronized void deleteLog(Integer paramInteger)
  {
    MonitorDbHelper localMonitorDbHelper = new MonitorDbHelper(this.context, "mzmonitor", dbVersion.intValue());
    SQLiteDatabase localSQLiteDatabase = localMonitorDbHelper.getWritableDatabase();
    localSQLiteDatabase.delete("mz_monitor_log", "timestamp=?", new String[] { String.valueOf(paramInteger) });
    localMonitorDbHelper.close();
    localSQLiteDatabase.close();
    localMonitorDbHelper.close();
  }

  private synchronized void updateLog(Integer paramInteger, ContentValues paramContentValues)
  {
    MonitorDbHelper localMonitorDbHelper = new MonitorDbHelper(this.context, "mzmonitor", dbVersion.intValue());
    SQLiteDatabase localSQLiteDatabase = localMonitorDbHelper.getWritableDatabase();
    localSQLiteDatabase.update("mz_monitor_log", paramContentValues, "timestamp=?", new String[] { String.valueOf(paramInteger) });
    localSQLiteDatabase.close();
    localMonitorDbHelper.close();
  }

  private synchronized void deleteOldest()
  {
    MonitorDbHelper localMonitorDbHelper = new MonitorDbHelper(this.context, "mzmonitor", dbVersion.intValue());
    SQLiteDatabase localSQLiteDatabase = localMonitorDbHelper.getWritableDatabase();
    // Rows are ordered by timestamp, so the row with the smallest timestamp is the one removed.
    Cursor localCursor = localSQLiteDatabase.query("mz_monitor_log", null, "timestamp", null, null, null, "timestamp ASC", "1");
    localCursor.moveToFirst();
    Integer localInteger = Integer.valueOf(localCursor.getInt(localCursor.getColumnIndex("timestamp")));
    localCursor.close();
    localSQLiteDatabase.delete("mz_monitor_log", "timestamp=?", new String[] { String.valueOf(localInteger) });
    localSQLiteDatabase.close();
    localMonitorDbHelper.close();
  }

  /**
   * Takes a failed report. The retry count decides its fate: at 19 or more (maxRetries - 1) the
   * row is removed. Above 0 it is updated, or removed if older than 30 days. At 0, a new row is
   * written, in place of the oldest one when the cache is full.
   */
  public final synchronized void save(ContentValues paramContentValues)
  {
    Integer localInteger1 = paramContentValues.getAsInteger("retrytimes");
    // With maxRetries at 20, a row with retry count 19 is deleted instead of being stored again.
    if (localInteger1.intValue() >= -1 + maxRetries.intValue())
    {
      deleteLog(paramContentValues.getAsInteger("timestamp"));
    }
    else if (localInteger1.intValue() > 0)
    {
      Integer localInteger2 = paramContentValues.getAsInteger("timestamp");
      Integer localInteger3 = Integer.valueOf((int)(System.currentTimeMillis() / 1000L) - expireSeconds.intValue());
      if (localInteger2.intValue() < localInteger3.intValue())
      {
        System.out.println("log exprired.");
        deleteLog(localInteger2);
      }
      else
      {
        System.out.println("add retrytimes.");
        updateLog(localInteger2, paramContentValues);
      }
    }
    else if (isFull())
    {
      System.out.println("over capacity");
      deleteOldest();
      insertLog(paramContentValues);
    }
    else
    {
      System.out.println("write db");
      insertLog(paramContentValues);
    }
  }

  private synchronized boolean isFull()
  {
    MonitorDbHelper localMonitorDbHelper = new MonitorDbHelper(this.context, "mzmonitor", dbVersion.intValue());
    SQLiteDatabase localSQLiteDatabase = localMonitorDbHelper.getReadableDatabase();
    Cursor localCursor = localSQLiteDatabase.query("mz_monitor_log", new String[] { "timestamp" }, null, null, null, null, null);
    int i = localCursor.getCount();
    localCursor.close();
    localSQLiteDatabase.close();
    localMonitorDbHelper.close();
    // Counts every row by querying the timestamp column. The limit is reached at 100.
    return i >= MAX_CAPACITY.intValue();
  }
}

package com.monitor.report;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class MonitorDbHelper extends SQLiteOpenHelper
{
  public MonitorDbHelper(Context paramContext, String paramString, int paramInt)
  {
    super(paramContext, paramString, null, paramInt);
  }

  @Override
  public final void onCreate(SQLiteDatabase paramSQLiteDatabase)
  {
    // timestamp is the primary key, so there is at most one cached row per second.
    paramSQLiteDatabase.execSQL("create table if not exists mz_monitor_log(timestamp integer primary key, reporturl varchar, retrytimes integer, panelId varchar, userId varchar)");
  }

  /**
   * A version change keeps the existing table as it is. onCreate's "if not exists" does not run
   * again on upgrade.
   */
  @Override
  public final void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2)
  {
  }
}

/*
 * Creates the one SQLite table that holds unsent reports, keyed by creation time in seconds, with
 * the retry count and optional panel and user ids.
 */
package com.monitor.report;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class MonitorDbHelper extends SQLiteOpenHelper
{
  public MonitorDbHelper(Context context, String name, int version)
  {
    super(context, name, null, version);
  }

  @Override
  public final void onCreate(SQLiteDatabase db)
  {
    db.execSQL("create table if not exists mz_monitor_log(timestamp integer primary key, reporturl varchar, retrytimes integer, panelId varchar, userId varchar)");
  }

  /**
   * A version change leaves the existing table and rows untouched.
   */
  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
  }
}

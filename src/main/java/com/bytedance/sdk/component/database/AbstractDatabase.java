/*
 * Lazily opens one writable SQLite database per process and routes every read and write through
 * it, turning failures into reports and neutral results. ensureOpen creates an OpenHelper and
 * opens the database under a lock whenever the handle is missing or closed, and each public
 * accessor calls it first. Subclasses supply the base name, version, tag, schema and upgrade
 * steps; the inner helper creates the schema on first open, runs onCreateSchema before
 * onUpgradeDatabase on upgrade, and drops and rebuilds every table on downgrade or on a failed
 * upgrade. On error, update and delete return 0, the insert methods -1, and query an empty cursor.
 */
package com.bytedance.sdk.component.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bytedance.sdk.component.utils.Logger;
import com.bytedance.sdk.component.utils.ProcessUtils;
import com.bytedance.sdk.openadsdk.report.ExceptionReporter;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class AbstractDatabase implements DatabaseAccess {
  /**
   * Zero-row cursor that query returns after a failure, so callers can iterate and close it
   * without a null check; every numeric getter gives 0, getString gives null and every column
   * reads as null.
   */
  private static final class EmptyCursor extends AbstractCursor {

    @Override
    public String[] getColumnNames() {
      return new String[0];
    }

    @Override
    public int getCount() {
      return 0;
    }

    @Override
    public double getDouble(int column) {
      return 0;
    }

    @Override
    public float getFloat(int column) {
      return 0;
    }

    @Override
    public int getInt(int column) {
      return 0;
    }

    @Override
    public long getLong(int column) {
      return 0;
    }

    @Override
    public short getShort(int column) {
      return 0;
    }

    @Override
    public String getString(int column) {
      return null;
    }

    @Override
    public boolean isNull(int column) {
      return true;
    }
  }

  private final Context context;

  /**
   * Second guard around the open check, held inside the instance monitor that ensureOpen already
   * takes.
   */
  private final Object lock = new Object();

  /**
   * Null until the first successful ensureOpen; replaced, together with openHelper, by a fresh
   * handle whenever it is found closed.
   */
  private SQLiteDatabase database = null;

  private OpenHelper openHelper = null;

  public AbstractDatabase(Context context) {
    this.context = context;
  }

  /**
   * If opening throws, the error is only reported and logged, so database may stay null or closed
   * and the caller's next use throws into that caller's own catch.
   */
  private synchronized void ensureOpen() {
    try {
      synchronized (lock) {
        if (database == null || !database.isOpen()) {
          openHelper = new OpenHelper(context, getDatabaseName());
          database = openHelper.getWritableDatabase();
          // Turns off the handle's own locking; the synchronized accessors of this class serialize
          // their own calls.
          database.setLockingEnabled(false);
        }
      }
    } catch (Throwable e) {
      ExceptionReporter.report(
          e,
          "WOEg2wGlfcKES9leiV+zLFCgLpoOrGbJhUTDE4gT",
          "ee8+kCe+QcKMWtJP",
          "WOYolgiYS+6TZcdYgg==",
          63);
      Logger.error(getTag(), e.getMessage());
    }
  }

  /**
   * 数据库基础名称
   *
   * @return 父类会在此名称上拼接进程区分和 .db 后缀
   */
  protected abstract String getBaseName();

  /**
   * Opens through ensureOpen first so the returned helper is the one behind the current handle, or
   * null if the very first open failed.
   */
  public SQLiteOpenHelper getOpenHelper() {
    ensureOpen();

    return openHelper;
  }

  /**
   * 数据库版本
   *
   * @return 子类提供的版本号
   */
  protected abstract int getVersion();

  @Override
  public synchronized SQLiteDatabase getDatabase() {
    ensureOpen();

    return database;
  }

  /** 日志使用的tag */
  protected abstract String getTag();

  /** 数据库文件名 按进程区分 */
  protected String getDatabaseName() {
    // Each process gets its own file: in the main process base name cache gives cache.db, and in
    // another process whose suffix is s it gives cache_s.db.
    if (ProcessUtils.isMainProcess(context)) {
      return getBaseName() + ".db";
    } else {
      return getBaseName() + "_" + ProcessUtils.getProcessSuffix(context) + ".db";
    }
  }

  /** 创建数据库表 */
  protected abstract void onCreateSchema(SQLiteDatabase database);

  /** 数据库配置项 */
  protected void onConfigureDatabase(SQLiteDatabase database) {}

  /** 是否开启WAL 默认关闭 */
  protected boolean isWriteAheadLoggingEnabled() {
    return false;
  }

  /** 数据库升级项 在onCreateSchema之后调用；出错时删除所有表并重建 */
  protected abstract void onUpgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion);

  /**
   * Runs one statement for schema code and reports and logs a failure instead of throwing, so the
   * calling method goes on to its next statement.
   */
  protected void execSql(SQLiteDatabase database, String sql) {
    try {
      database.execSQL(sql);
    } catch (Throwable e) {
      ExceptionReporter.report(e, "WOEg2wGlfcKES9leiV+zLFCgLpoOrGbJhUTDE4gT", "ee8+kCe+QcKMWtJP", "XvYoljC9b8I=", 97);
      Logger.error("DBHelper", e.getMessage());
    }
  }

  @Override
  public synchronized int update(String table, ContentValues values, String selection, String[] selectionArgs) {
    // Stays 0 when opening or the update fails, which callers can't tell apart from an update that
    // matched no rows.
    int result = 0;
    try {
      ensureOpen();
      result = database.update(table, values, selection, selectionArgs);
    } catch (Exception e) {
      ExceptionReporter.report(
          e,
          "WOEg2wGlfcKES9leiV+zLFCgLpoOrGbJhUTDE4gT",
          "ee8+kCe+QcKMWtJP",
          "Tv4plBe5",
          122);
      Logger.error(getTag(), e.getMessage());
    }
    return result;
  }

  @Override
  public synchronized int delete(String table, String selection, String[] selectionArgs) {
    // Same convention as update: 0 covers both a failure and a delete that matched nothing.
    int result = 0;
    try {
      ensureOpen();
      result = database.delete(table, selection, selectionArgs);
    } catch (Exception e) {
      ExceptionReporter.report(
          e,
          "WOEg2wGlfcKES9leiV+zLFCgLpoOrGbJhUTDE4gT",
          "ee8+kCe+QcKMWtJP",
          "X+shkBe5",
          161);
      Logger.error(getTag(), e.getMessage());
    }
    return result;
  }

  @Override
  public synchronized long replace(String table, String nullColumnHack, ContentValues initialValues) {
    // -1 is also what SQLiteDatabase.replace returns on failure, so callers see one sentinel
    // whether the error was thrown or returned.
    long id = -1;
    try {
      ensureOpen();
      id = database.replace(table, nullColumnHack, initialValues);
    } catch (Exception e) {
      ExceptionReporter.report(
          e,
          "WOEg2wGlfcKES9leiV+zLFCgLpoOrGbJhUTDE4gT",
          "ee8+kCe+QcKMWtJP",
          "UuA+kBGo",
          135);
      Logger.error(getTag(), e.getMessage());
    }
    return id;
  }

  @Override
  public synchronized long insertOrReplace(String table, String nullColumnHack, ContentValues initialValues) {
    long id = -1;
    try {
      ensureOpen();
      // 5 is SQLiteDatabase.CONFLICT_REPLACE: a row clashing on a unique or primary key is deleted
      // and the new row inserted.
      id = database.insertWithOnConflict(table, nullColumnHack, initialValues, 5);
    } catch (Exception e) {
      ExceptionReporter.report(
          e,
          "WOEg2wGlfcKES9leiV+zLFCgLpoOrGbJhUTDE4gT",
          "ee8+kCe+QcKMWtJP",
          "UuA+kBGoRtWyT8dRjRKl",
          148);
      Logger.error(getTag(), e.getMessage());
    }
    return id;
  }

  @Override
  public synchronized Cursor query(
      String table,
      String[] columns,
      String selection,
      String[] selectionArgs,
      String groupBy,
      String having,
      String orderBy) {
    try {
      ensureOpen();
      return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    } catch (Throwable e) {
      ExceptionReporter.report(
          e,
          "WOEg2wGlfcKES9leiV+zLFCgLpoOrGbJhUTDE4gT",
          "ee8+kCe+QcKMWtJP",
          "Svsohxo=",
          109);
      Logger.error(getTag(), e.getMessage());
    }
    // Reached only after an error was reported, so callers get zero rows instead of null.
    return new EmptyCursor();
  }

  /**
   * Built by ensureOpen with the subclass's version and the per-process file name; WAL is set from
   * isWriteAheadLoggingEnabled before the database is opened, and the lifecycle callbacks hand off
   * to the subclass hooks.
   */
  private class OpenHelper extends SQLiteOpenHelper {

    OpenHelper(Context context, String name) {
      super(context, name, null, getVersion());
      setWriteAheadLoggingEnabled(isWriteAheadLoggingEnabled());
    }

    private ArrayList<String> listTables(SQLiteDatabase db) {
      ArrayList<String> tables = new ArrayList<>();
      Cursor cursor = null;
      try {
        // Names are read from sqlite_master in name order, skipping android_metadata and
        // sqlite_sequence, which Android and SQLite manage themselves; on error the tables
        // collected so far are returned.
        cursor = db.rawQuery("select name from sqlite_master where type='table' order by name", null);
        if (cursor != null) {
          while (cursor.moveToNext()) {
            String tableName = cursor.getString(0);
            if (!"android_metadata".equals(tableName) && !"sqlite_sequence".equals(tableName)) {
              tables.add(tableName);
            }
          }
        }
      } catch (Throwable e) {
        ExceptionReporter.report(
            e,
            "WOEg2wGlfcKES9leiV+zLFCgLpoOrGbJhUTDE4gT",
            "ee8+kCe+QcKMWtJPyDWhPFrsLIYGk3nCjmLSUZwUsg==",
            "V+c+gSeeXcaCRtJO",
            247);
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
      return tables;
    }

    /** drop所有table */
    private void dropAllTables(SQLiteDatabase database) {
      Iterator<String> tableList = listTables(database).iterator();
      while (tableList.hasNext()) {
        String table = tableList.next();
        // IF EXISTS keeps an already missing table from failing; any other failing drop throws up
        // to recreateDatabase, stopping the loop there.
        String sql = String.format("DROP TABLE IF EXISTS %s ;", table);
        database.execSQL(sql);
      }
    }

    /** 删除所有表并重建 */
    private void recreateDatabase(SQLiteDatabase database) {
      // Drops first, then recreates; if a drop throws, onCreateSchema is not reached and the error
      // is only reported and logged.
      try {
        dropAllTables(database);
        onCreateSchema(database);
      } catch (Throwable e) {
        ExceptionReporter.report(
            e,
            "WOEg2wGlfcKES9leiV+zLFCgLpoOrGbJhUTDE4gT",
            "ee8+kCe+QcKMWtJPyDWhPFrsLIYGk3nCjmLSUZwUsg==",
            "SesvgAqwbQ==",
            220);
        Logger.error(getTag(), e.getMessage());
      }
    }

    @Override
    public void onConfigure(SQLiteDatabase database) {
      super.onConfigure(database);
      // Subclass settings are applied after the framework's own configuration, before onCreate,
      // onUpgrade or onDowngrade runs.
      onConfigureDatabase(database);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
      try {
        onCreateSchema(database);
      } catch (Throwable e) {
        ExceptionReporter.report(
            e,
            "WOEg2wGlfcKES9leiV+zLFCgLpoOrGbJhUTDE4gT",
            "ee8+kCe+QcKMWtJPyDWhPFrsLIYGk3nCjmLSUZwUsg==",
            "VOAOhwa9fcI=",
            185);
        Logger.error(getTag(), e.getMessage());
      }
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      try {
        // Any downgrade discards data: every table is dropped and the current schema created
        // again.
        recreateDatabase(database);
      } catch (Throwable e) {
        ExceptionReporter.report(
            e,
            "WOEg2wGlfcKES9leiV+zLFCgLpoOrGbJhUTDE4gT",
            "ee8+kCe+QcKMWtJPyDWhPFrsLIYGk3nCjmLSUZwUsg==",
            "VOAJmhSybtWBTtI=",
            194);
        Logger.error(getTag(), e.getMessage());
      }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      try {
        // Handles a lower new version the same way as onDowngrade, by dropping and rebuilding
        // every table.
        if (oldVersion > newVersion) {
          recreateDatabase(database);
        } else {
          // onCreateSchema runs on every upgrade before onUpgradeDatabase, so its statements must
          // tolerate existing tables; e.g. going from 2 to 3, new tables appear first and
          // onUpgradeDatabase then alters the old ones.
          onCreateSchema(database);
          getTag();
          onUpgradeDatabase(database, oldVersion, newVersion);
        }
      } catch (Throwable e) {
        ExceptionReporter.report(
            e,
            "WOEg2wGlfcKES9leiV+zLFCgLpoOrGbJhUTDE4gT",
            "ee8+kCe+QcKMWtJPyDWhPFrsLIYGk3nCjmLSUZwUsg==",
            "VOAYhQSuaMOF",
            210);
        // A failed upgrade falls back to dropping and recreating every table, so the old version's
        // data is lost.
        recreateDatabase(database);
        Logger.error(getTag(), e.getMessage());
      }
    }
  }
}

package com.bytedance.sdk.component.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库访问接口
 */
public interface DatabaseAccess {

  /**
   * Implementations may return null when the database cannot be opened.
   */
  SQLiteDatabase getDatabase();

  /**
   * @param table 表名
   * @param values ContentValues
   * @param whereClause 查询条件
   * @param whereArgs 查询参数数组
   * @return 影响的行数
   */
  int update(String table, ContentValues values, String whereClause, String[] whereArgs);

  /**
   * @param table 表名
   * @param whereClause 查询条件
   * @param whereArgs 查询参数数组
   * @return 影响行数
   */
  int delete(String table, String whereClause, String[] whereArgs);

  /**
   * @param table 表名
   * @param nullColumnHack values为空时插入null值的列名
   * @param initialValues ContentValues values
   * @return -1：失败
   */
  long replace(String table, String nullColumnHack, ContentValues initialValues);

  /**
   * Same parameters as replace. An existing row that conflicts with a unique constraint is
   * replaced; returns the row id, or -1 on failure.
   */
  long insertOrReplace(String table, String nullColumnHack, ContentValues initialValues);

  /**查询*/
  Cursor query(
      String table,
      String[] columns,
      String selection,
      String[] selectionArgs,
      String groupBy,
      String having,
      String orderBy);
}

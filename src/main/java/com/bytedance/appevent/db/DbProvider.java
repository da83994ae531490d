/*
 * Source of readable and writable SQLite handles for table code.
 */
package com.bytedance.appevent.db;

import android.database.sqlite.SQLiteDatabase;

public interface DbProvider {
    SQLiteDatabase getReadableDatabase();

    SQLiteDatabase getWritableDatabase();
}

/*
 * Returns the single numeric result of a SQL query as an Int, falling back to 0 when the handle is
 * null or SQLite throws.
 */
package com.inmobi.media

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteException

internal class RowCountQuery internal constructor(
    private val database: ul, private val query: String
) {

    fun count(): Int {
        val db = database.d
        if (db == null) {
            return 0
        }
        return try {
            DatabaseUtils.longForQuery(db, query, null).toInt()
        } catch (e: SQLiteException) {
            val message = "SQLiteException during count query: ${e.message}"
            0
        }
    }
}

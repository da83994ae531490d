// Stand-in for an InMobi SDK internal: the holder of its open SQLite database (d is null until opened).
package com.inmobi.media

import android.database.sqlite.SQLiteDatabase

internal open class ul(@JvmField var d: SQLiteDatabase? = null)

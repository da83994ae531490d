package com.moloco.sdk.internal.error.crash.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [CrashReportEntity::class], version = 1)
internal abstract class CrashReportDb : RoomDatabase() {

    abstract fun crashReportDao(): CrashReportDao

    companion object {
        private const val DB_NAME = "moloco-crash-reports-db"
        @Volatile
        private var INSTANCE: CrashReportDb? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the database exists, and
         * the second read inside the lock stops two threads from each building one.
         */
        fun getDatabase(context: Context): CrashReportDb {
            val instance = INSTANCE

            // if the INSTANCE is not null, then return
            if (instance != null) {
                return instance
            }

            // If instance is null, synchronised the following code to avoid double init
            return synchronized(this) {
                val instance2 = INSTANCE

                // if instance is `not null` then return
                if (instance2 != null) {
                    instance2
                } else {
                    // If instance is `null` make a new database instance.
                    val appContext = context.applicationContext
                    // Main-thread queries are allowed because the repository calls countReports,
                    // deleteOldest and insertReport from a non-suspending function.
                    val created = Room.databaseBuilder(
                        appContext,
                        CrashReportDb::class.java,
                        DB_NAME
                    ).allowMainThreadQueries()
                        .build()
                    // Assign db to the INSTANCE
                    INSTANCE = created
                    // Return instance
                    created
                }
            }
        }
    }
}

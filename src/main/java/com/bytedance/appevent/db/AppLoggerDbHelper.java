/*
 * SQLite helper behind the logger. It takes the database name and the encryption flag from the
 * Config and shares the logger's map of table managers. When the database is created it builds one
 * table per manager, and upgrades from version 1 add the cypher_type column to each of them.
 * DbProvider callers get their readable and writable handles by delegation to the base class's
 * database helper.
 */
package com.bytedance.appevent.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bytedance.appevent.AppEvent;
import com.bytedance.appevent.AppEventSdk;
import com.bytedance.sdk.component.database.AbstractDatabase;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class AppLoggerDbHelper extends AbstractDatabase implements DbProvider {

    private final String dbName;
    private final boolean encrypted;
    private final ConcurrentHashMap<Class<? extends AppEvent>, TableManager<? extends AppEvent>> tables;
    private final Context context;

    public AppLoggerDbHelper(Context context, AppLogger appLogger, AppEventSdk.Config config) {
        super(context);
        this.context=context;
        this.dbName = DbUtils.getDatabaseName(config.getAppId());
        this.encrypted = config.isEncrypted();
        // Keeps the map returned by appLogger.getTables(). onCreate and the upgrade step iterate
        // whatever that map contains at the moment they run.
        this.tables = appLogger.getTables();
    }

    @Override
    protected int getVersion() {
        // Raising this number needs a matching branch in onUpgrade, or existing databases keep the
        // old schema.
        return 2;
    }

    @Override
    protected boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return getDatabaseHelper().getReadableDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return getDatabaseHelper().getWritableDatabase();
    }

    @Override
    protected String getDatabaseName() {
        return dbName;
    }

    @Override
    protected String getTag() {
        return "AppLoggerDBOpenHelperV2";
    }

    @Override
    protected void onConfigure(SQLiteDatabase db) {
        DbUtils.init(db);
    }

    @Override
    protected void onUpgrade(SQLiteDatabase db, int start, int end) {
        // version 2 added the cypher_type column
        if (start < 2) {
            addCypherTypeColumn(db);
        }
    }

    @Override
    protected String getDatabaseKey() {
        // The database name is also passed to the base class as the database key.
        return dbName;
    }

    @Override
    protected void onCreate(SQLiteDatabase db) {
        DbUtils.createTables(db, tables);
    }

    private void addCypherTypeColumn(SQLiteDatabase db) {
        Collection<TableManager<? extends AppEvent>> values = tables.values();
        for (TableManager<? extends AppEvent> value : values) {
            db.execSQL("ALTER TABLE " + value.getTableName() + " ADD COLUMN cypher_type INTEGER DEFAULT 0;");
        }
    }
}

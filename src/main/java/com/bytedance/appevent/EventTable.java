/*
 * Describes one persisted event store. Subclasses give its table name, its limits (maximum
 * priority, batch size, retry limit, expiry time), its count, size and last upload time, its
 * encryption flag and its uploader. They also say how to rebuild an event from a stored row and
 * how to upload a batch, reporting the result through UploadCallback. getCreateTableSql derives
 * the SQLite schema from the table name alone.
 */
package com.bytedance.appevent;

import com.bytedance.appevent.AppEventSdk.UploadCallback;
import com.bytedance.appevent.AppEventSdk.Uploader;

import java.util.ArrayList;

public abstract class EventTable<T extends AppEvent<?>> {

    public abstract String getTableName();

    /**
     * 最大优先级
     */
    public abstract int getMaxPriority();


    /**
     * 创建event
     */
    public abstract T createEvent(String dataId, byte[] data, int priority, int cypherType);

    /**
     * 批量上报
     */
    public abstract void uploadEvents(ArrayList<T> appEvents, UploadCallback<T> callback);

    public abstract int getBatchSize();

    /**
     * 最大重试次数
     */
    public abstract int getRetryLimit();

    /**
     * 过期时间
     */
    public abstract long getExpireTime();

    public abstract long getCount();

    public abstract long getSize();

    public abstract boolean isEncrypted();

    public abstract long getLastUploadTime();

    public abstract Uploader getUploader();

    /**
     * The table name is concatenated unquoted, so it must be a valid SQL identifier. Because
     * data_id is UNIQUE, inserting a second row with the same id conflicts. The columns match the
     * arguments of createEvent, and cypher_type defaults to 0.
     */
    public final String getCreateTableSql() {
        String tableName = getTableName();
        return "CREATE TABLE IF NOT EXISTS " + tableName
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " data_id TEXT UNIQUE,"
                + " data BLOB,"
                + " priority INTEGER DEFAULT 0,"
                + " upload_retry_count INTEGER DEFAULT 0,"
                + " create_time INTEGER,"
                + " cypher_type INTEGER DEFAULT 0);";
    }

}

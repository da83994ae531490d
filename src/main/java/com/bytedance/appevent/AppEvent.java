/*
 * Defines the base record for every queued event. Each event has an id, a creation time taken when
 * the object is built, an upload status and an upload retry count. Its payload is either passed in
 * directly or produced lazily by a Provider the first time getData is called. Subclasses supply
 * the byte serialization and the priority.
 */
package com.bytedance.appevent;

import com.bytedance.appevent.db.Debug;

public abstract class AppEvent<D> {
    private final String id;
    private final long createTime;
    private D data;
    private Provider<D> dataProvider;
    private int status;
    private int uploadRetryCount;

    public AppEvent(String id, Provider<D> dataProvider) {
        this.id = id;
        this.dataProvider = dataProvider;
        this.createTime = System.currentTimeMillis();
    }

    public AppEvent(String id, D data) {
        this.id = id;
        this.data = data;
        this.createTime = System.currentTimeMillis();
    }

    public abstract byte[] serialize();

    /**
     * 上报重试次数
     */
    public int getUploadRetryCount() {
        return uploadRetryCount;
    }

    /**
     * 事件优先级
     */
    public abstract int getPriority();

    public String getId() {
        return id;
    }

    /**
     * The provider is called only while the cached data is null, so a provider that returns null
     * is asked again on the next call. An event built with the data constructor has no provider,
     * so null data stays null.
     */
    public D getData() {
        if (data == null && dataProvider != null) {
            data = dataProvider.get();
        }
        return data;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setUploadRetryCount(int uploadRetryCount) {
        this.uploadRetryCount = uploadRetryCount;
    }

    @Override
    public String toString() {
        // The detailed string is built only when the global debug flag is on; otherwise this falls
        // back to Object's default class-and-hash string.
        if (Debug.debug) {
            return "AppEvent{" +
                    ", createTime=" + createTime +
                    ", id=" + id +
                    ", uploadRetryCount=" + uploadRetryCount +
                    '}';
        }

        return super.toString();
    }

    public interface Provider<T> {
        public T get();
    }
}

/*
 * Holds one queued event: its action, its serialized JSON payload and the counters that the retry
 * path in EventSender reads and updates.
 */
package com.talmevex.adsdk.inner.event;

public class EventRecord {

    /**
     * -1 means no id has been assigned yet; two distinct records are equal only when they share
     * the same non-negative id.
     */
    public long id = -1;
    public String action;
    public String eventInfo;      // JSON 字符串
    public int retryCount;
    public String tag;

    public long createdAt;

    public long lastSentAt;

    public long sendCount;

    public EventRecord(String action, String eventInfo) {

        long now = System.currentTimeMillis();

        this.action = action;
        this.eventInfo = eventInfo;
        this.retryCount = 0;
        this.tag = "";
        this.createdAt = now;
        this.lastSentAt = now;
        this.sendCount = 0;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (obj.getClass() != EventRecord.class) {
            return false;
        }

        return id >= 0 && id == ((EventRecord) obj).id;
    }

    @Override
    public String toString() {
        return "mId = " + id + ",eventInfo=" + eventInfo;
    }
}

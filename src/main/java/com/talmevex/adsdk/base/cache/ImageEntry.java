/*
 * Immutable description of a delivered image; in this package, type 0 comes from a cache hit and
 * type 1 from a download.
 */
package com.talmevex.adsdk.base.cache;

public final class ImageEntry {
    public final String key;
    public final long timestamp;
    public final String source;
    public final int type;
    public final String extra;

    public ImageEntry(int type, String key, long timestamp, String source, String extra) {
        this.type = type;
        this.key = key;
        this.timestamp = timestamp;
        this.source = source;
        this.extra = extra;
    }
}

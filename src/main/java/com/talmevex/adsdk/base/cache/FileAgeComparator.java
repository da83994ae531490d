/*
 * Comparator that sorts File objects by last-modified time.
 */
package com.talmevex.adsdk.base.cache;

import java.io.File;
import java.util.Comparator;

// Orders files newest first.
final class FileAgeComparator implements Comparator {
    final BaseCache cache;

    FileAgeComparator(BaseCache cache) {
        this.cache = cache;
    }

    @Override
    public final int compare(Object obj, Object obj1) {
        File file = (File) obj;
        File file1 = (File) obj1;
        // Example: times 200 and 100 give 100, so the first file sorts earlier (-1); equal times
        // give 0.
        long l = file.lastModified() - file1.lastModified();
        if (l > 0L) {
            return -1;
        }
        return l != 0L ? 1 : 0;
    }
}

package com.talmevex.adsdk.inner.ad.model;

import android.text.TextUtils;

import java.io.File;

/**
 * The extra creatives a campaign carries for its end card: the cached video and the cached native
 * (HTML) page, by file path.
 */
public class AdState {
    /** Whether an extra creative exists (valid) and is cached (ready). */
    public interface AdStateFlag {
        boolean isReady();

        boolean isValid();
    }

    public String videoInfo;
    public String nativeInfo;

    public AdStateFlag getNativeFlag() {
        return flagOf(nativeInfo);
    }

    /** The flag of the creative cached at the path; null when there is none. */
    public static AdStateFlag flagOf(final String path) {
        // No path means no creative, so callers get null rather than a flag and must check for it.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return new AdStateFlag() {
            @Override
            public boolean isReady() {
                // Checked on every call, so a cached file deleted later makes the flag not ready.
                return new File(path).exists();
            }

            @Override
            public boolean isValid() {
                // Having a path is enough to count as valid; whether the file exists is left to
                // isReady.
                return true;
            }
        };
    }
}

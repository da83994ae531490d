package com.bytedance.sdk.component.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** File helpers of the SDK's caches. */
public class FileHelper {
    /** A directory under the app's files dir (not made here); null without a context. */
    public static File getStorageDir(android.content.Context context, String path) {
        if (context == null) {
            return null;
        }
        // Nothing is created here; the returned directory may not exist yet.
        File dir = new File(context.getFilesDir(), path);
        return dir;
    }

    /** The files of a directory (none for a missing one). */
    public static List<File> listFiles(File dir) {
        // listFiles() gives null for a missing path, a non-directory or an I/O error; a new
        // mutable list is returned in every case.
        File[] files = dir == null ? null : dir.listFiles();
        return files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
    }

    /** Marks a file as just used. */
    public static void updateLastModified(File file) throws IOException {
        long now = System.currentTimeMillis();
        // setLastModified reports failure by returning false, so the false is turned into an
        // IOException.
        if (!file.setLastModified(now)) {
            throw new IOException("cannot touch " + file);
        }
    }
}

/*
 * Loads ad images through memory, disk and network. loadImage first asks the subclass's get for a
 * decoded item, then hands a CachedImageLookup to an executor, while fetch downloads a file over
 * HTTP, writes it to a temp file, renames it into place, decodes it and stores the item with put.
 * Subclasses define storage through the abstract get, put, path, directory and maxSize hooks.
 * Every result and error in this class is posted to the main-thread handler, and trim cuts the
 * directory down to maxSize files after each successful download.
 */
package com.talmevex.adsdk.base.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.talmevex.adsdk.base.common.ImageItem;
import com.talmevex.adsdk.base.common.utils.BitmapUtils;
import com.talmevex.adsdk.base.common.utils.FileUtils;
import com.talmevex.adsdk.base.common.utils.StreamUtils;
import com.talmevex.adsdk.base.config.CridConfig;
import com.talmevex.adsdk.base.net.http.HttpClients;
import com.talmevex.adsdk.base.net.request.EndpointUrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Executor;

/**
 * An image cache in two levels: decoded bitmaps in an LRU, files on disk. A miss downloads the
 * image; answers come on the main thread.
 */
public abstract class BaseCache {
    /** The most files kept on disk. */
    public static final class Config {
        /**
         * Read from the CridConfig holder when each cache object is built, so later changes to
         * that config don't reach an existing cache.
         */
        public int maxSize = CridConfig.CacheConfigHolder.getInstance().bufferLimit;
    }

    /** One download; extra is its URL. */
    static final class BitmapTask {
        final String extra;

        BitmapTask(String extra) {
            this.extra = extra;
        }
    }

    public final Config config = new Config();
    /**
     * Bound to the main looper so callbacks run on the UI thread whichever thread did the work.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    protected abstract int maxSize();

    protected abstract ImageItem get(Context context, String key);

    protected abstract void clear(Context context);

    protected abstract void put(Context context, String key, ImageItem value);

    protected abstract String directory(Context context);

    protected abstract void remove(Context context, String key);

    protected abstract String path(Context context, String key);

    /** The image saved at the path, or null. */
    final ImageItem getCached(String path, Context context) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        Bitmap bitmap = BitmapUtils.decodeFileForContext(path, context);
        // The mime comes from the path's extension; a file that exists but doesn't decode gives
        // null just like a missing one.
        return bitmap == null ? null : new ImageItem(bitmap, mimeOf(path), path);
    }

    private static String mimeOf(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime == null ? "image/*" : mime;
    }

    /** Keeps the newest maxSize files. */
    final void trim(Context context) {
        File[] files = new File(directory(context)).listFiles();
        // listFiles gives null when the directory is missing or unreadable; nothing is deleted
        // then, nor while the count is within the limit.
        if (files == null || files.length <= maxSize()) {
            return;
        }
        // FileAgeComparator decides the order, and files from index maxSize on are deleted; for
        // example 25 files with a limit of 20 lose the last 5 in that order.
        Arrays.sort(files, new FileAgeComparator(this));
        for (int i = maxSize(); i < files.length; i++) {
            files[i].delete();
        }
    }

    /** Downloads the image at extra (its URL), saves and decodes it. */
    final void fetch(final Context context, Executor executor, final String extra, final String fallback, final ImageCallback callback) {
        // The file name comes from the URL through FileUtils, and the same key names the entry
        // given to put.
        String key = FileUtils.toEncodedName(extra);
        String target = path(context, key);
        File file = new File(target);
        // Data is written to a temp file and only takes the target's name by rename once complete,
        // so a broken download doesn't leave a partial file under the real name.
        File temp = new File(FileUtils.getTempFileName(target));
        long start = System.currentTimeMillis();
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(new EndpointUrl(extra).resolve()).openConnection();
            // 15 second limits for connecting and for each read; a timeout throws and ends in the
            // catch below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            // Any final status other than 200 is reported with that status as the error code.
            if (status != HttpURLConnection.HTTP_OK) {
                fail(callback, status, "http status " + status, connection.getContentType());
                return;
            }
            String mime = connection.getContentType();
            FileUtils.createFileWithParents(temp);
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            // Closed here so the file is complete before the rename; the finally block closes them
            // again quietly.
            out.close();
            in.close();
            if (!temp.renameTo(file)) {
                fail(callback, -1, "cannot save image", mime);
                return;
            }
            Bitmap bitmap = BitmapUtils.decodeFileForContext(target, context);
            if (bitmap == null) {
                // A saved file that doesn't decode is deleted, so a later lookup won't find an
                // unusable image at this path.
                file.delete();
                fail(callback, -1, "not an image", mime);
                return;
            }
            // Without a content type from the server, the mime is guessed from the URL's
            // extension.
            put(context, key, new ImageItem(bitmap, mime == null ? mimeOf(extra) : mime, extra));
            handler.post(new DownloadedImageDelivery(new BitmapTask(extra), callback, bitmap,
                    mime == null ? mimeOf(extra) : mime, System.currentTimeMillis() - start, extra));
            // Trimming runs on the worker thread after the result is posted, so the callback
            // doesn't wait for the directory sweep.
            trim(context);
        } catch (Exception e) {
            temp.delete();
            // Any exception from network, disk or decoding is reported with code -1; a
            // message-less exception gives the text "null" through String.valueOf.
            fail(callback, -1, String.valueOf(e.getMessage()), "");
        } finally {
            StreamUtils.closeQuietly(out);
            StreamUtils.closeQuietly(in);
            // The connection is disconnected on every path, the early returns after a bad status
            // included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void fail(final ImageCallback callback, final int code, final String message, final String mime) {
        // Errors are posted to the main thread the same way successes are.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(code, message, mime);
            }
        });
    }

    /** From memory, else from disk, else downloaded, on the executor (the HTTP pool if null). */
    public final void loadImage(Context context, Executor executor, String url, final ImageCallback callback) {
        final String key = FileUtils.toEncodedName(url);
        final ImageItem item = get(context, key);
        // A cached bitmap that has been recycled counts as a miss and is loaded again.
        if (item != null && !item.bitmap.isRecycled()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Even a memory hit is answered through the handler, so the callback never
                    // runs inside loadImage itself.
                    callback.onSuccess(item.bitmap, new ImageEntry(0, item.title, 0, item.url, item.url));
                }
            });
            return;
        }
        // The HTTP pool from HttpClients is used when no executor is given, and the chosen runner
        // is also passed to the lookup.
        Executor runner = executor != null ? executor : HttpClients.getDefault();
        runner.execute(new CachedImageLookup(this, path(context, key), context, key, callback, url, runner));
    }
}

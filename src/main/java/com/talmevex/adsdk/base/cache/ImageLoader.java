/*
 * Loads an image into an ImageView, choosing a path from the URI scheme of a source string. With
 * res, the host is read as a numeric drawable id. With http and https, the load goes through
 * MemoryCache or the FileCache-backed CacheLoader on a TaskExecutor task. With file, the path is
 * decoded in the background and set on the main thread. Remote results first set the bitmap on the
 * view, which is looked up weakly, then notify the one-shot callback and every listener still
 * reachable.
 */
package com.talmevex.adsdk.base.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.talmevex.adsdk.base.common.h.TaskExecutor;
import com.talmevex.adsdk.base.common.utils.BitmapUtils;
import com.talmevex.adsdk.base.common.utils.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class ImageLoader {
    /**
     * One-shot: cleared on the first remote success or failure, so each assignment fires at most
     * once.
     */
    public ImageCallback callback;
    /**
     * Picks MemoryCache instead of CacheLoader for remote loads, and plain decodeFile instead of
     * the context-aware decode for files.
     */
    public boolean useMemoryCache = false;
    /**
     * Listeners are held weakly; entries whose target was collected are skipped when a result
     * arrives but stay in the list.
     */
    public final List<WeakReference<ImageCallback>> listeners = new ArrayList();
    final ImageView view;

    public ImageLoader(ImageView view) {
        this.view = view;
        // Lets the view adjust its bounds to keep the loaded bitmap's aspect ratio.
        view.setAdjustViewBounds(true);
    }

    public ImageLoader(ImageView view, boolean useMemoryCache) {
        this.view = view;
        view.setAdjustViewBounds(true);
        this.useMemoryCache = useMemoryCache;
    }

    private void loadRemote(final Executor executor, final String str) {
        final WeakReference ref = new WeakReference(view);
        TaskExecutor.execute(3, new Runnable() {
            @Override
            public final void run() {
                Executor executor1 = null;
                String url = str;
                final WeakReference reference = ref;
                ImageCallback cb = new ImageCallback() {
                    @Override
                    public final void onError(int code, String byteMsg, String str) {
                        // Read and cleared before the call, so a callback that sets a new callback
                        // during the call is not wiped afterwards.
                        ImageCallback cb = ImageLoader.this.callback;
                        ImageLoader.this.callback = null;
                        if (cb != null) {
                            cb.onError(code, byteMsg, str);
                        }
                        for (WeakReference<ImageCallback> reference : ImageLoader.this.listeners) {
                            ImageCallback callback2 = reference.get();
                            if (callback2 != null) {
                                callback2.onError(code, byteMsg, str);
                            }
                        }
                    }

                    @Override
                    public final void onSuccess(final Bitmap bm, ImageEntry imageEntry) {
                        // The view is updated before any callback runs; if it has been collected,
                        // only the callbacks are notified.
                        ImageView view = (ImageView) reference.get();
                        if (view != null) {
                            view.setImageBitmap(bm);
                        }
                        ImageCallback callback1 = ImageLoader.this.callback;
                        ImageLoader.this.callback = null;
                        if (callback1 != null) {
                            callback1.onSuccess(bm, imageEntry);
                        }
                        for (WeakReference<ImageCallback> reference : ImageLoader.this.listeners) {
                            ImageCallback callback2 = reference.get();
                            if (callback2 != null) {
                                callback2.onSuccess(bm, imageEntry);
                            }
                        }
                    }
                };
                // Hands the application context, not the view's own context, to the cache layer.
                Context context = view.getContext().getApplicationContext();
                if (useMemoryCache) {
                    MemoryCache.Instance.getInstance().loadImage(context, executor1, url, cb);
                } else {
                    CacheLoader.load(context, executor1, url, cb);
                }
            }
        });
    }

    private void loadResource(String resId) {
        int id = 0;
        try {
            id = Integer.parseInt(resId);
        } catch (NumberFormatException e) {
            return;
        }
        view.setImageDrawable(ResourceUtils.getDrawable2(view.getContext(), id));
    }

    private void loadFile(final String path) {
        final WeakReference reference = new WeakReference(this.view);
        final Context context = this.view.getContext().getApplicationContext();
        TaskExecutor.execute(3, new Runnable() {
            @Override
            public final void run() {
                final Bitmap bitmap;
                if (useMemoryCache) {
                    bitmap = BitmapUtils.decodeFile(path);
                } else {
                    bitmap = BitmapUtils.decodeFileForContext(path, context);
                }
                // A failed decode ends silently; file loads never notify the callback or
                // listeners, even on success.
                if (bitmap == null) {
                    return;
                }
                TaskExecutor.postToMain(new Runnable() {
                    @Override
                    public final void run() {
                        ImageView view = (ImageView) reference.get();
                        if (view != null) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    public final void addCallback(ImageCallback cb) {
        // Null is ignored; the same callback added twice is stored twice and notified twice.
        if (cb != null) {
            listeners.add(new WeakReference(cb));
        }
    }

    public final void load(String src) {
        // Null or empty input does nothing, and so does any other scheme, such as content.
        if (!TextUtils.isEmpty(src)) {
            Uri uri = Uri.parse(src);
            String scheme = uri.getScheme();
            if ("res".equalsIgnoreCase(scheme)) {
                loadResource(uri.getHost());
            } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // The full original string, not the parsed URI, is passed on.
                loadRemote(null, src);
            } else if ("file".equalsIgnoreCase(scheme)) {
                loadFile(uri.getPath());
            }
        }
    }
}

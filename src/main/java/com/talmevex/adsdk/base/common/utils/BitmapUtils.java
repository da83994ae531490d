/*
 * Turns image files and video frames into bitmaps and makes blurred previews by shrinking a bitmap
 * to a few pixels and scaling it back up. Decoding methods catch any Throwable and return null
 * instead, so callers must check for null. The async path runs the blur on a TaskExecutor pool and
 * gives the result to the callback on the main thread, and setBlurBackground shows a blurred
 * bitmap behind a view.
 */
package com.talmevex.adsdk.base.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.webkit.ValueCallback;

import com.talmevex.adsdk.base.common.h.TaskExecutor;

/**
 * Decoding creative images and video frames, and the blurred previews shown behind them.
 */
public final class BitmapUtils {
    private static final int PREVIEW_SIZE = 64;

    private BitmapUtils() {
    }

    public static Bitmap decodeFile(String path) {
        try {
            return BitmapFactory.decodeFile(path);
        } catch (Throwable e) {
            return null;
        }
    }

    /** Decodes no larger than the screen of the context. */
    public static Bitmap decodeFileForContext(String path, Context context) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this first pass reads only the dimensions into bounds and
        // allocates no pixels.
        BitmapFactory.decodeFile(path, bounds);
        int screen = Math.max(context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles while halving again would still leave the long side at least the
        // screen size: a 4000x3000 file on a 1920 screen gets 2 (2000 >= 1920, then 1000 < 1920),
        // giving 2000x1500. Without the screen > 0 test, a zero screen size would keep the loop
        // doubling forever.
        while (screen > 0 && Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= screen) {
            options.inSampleSize *= 2;
        }
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Bitmap loadFromPath(String path, Context context) {
        return decodeFileForContext(path, context);
    }

    /** The first frame of a video file. */
    public static Bitmap decodeFrame(String path, Context context) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Time 0 in microseconds asks for a frame at the start of the video.
            return retriever.getFrameAtTime(0);
        } catch (Throwable e) {
            return null;
        } finally {
            // Release runs on both the success path and the failure path, and an error it throws
            // is swallowed so it cannot replace the returned frame.
            try {
                retriever.release();
            } catch (Throwable ignored) {
            }
        }
    }

    /** A small blurred copy: scaling down to a few pixels and back blurs it. */
    public static Bitmap blur(Context context, Bitmap source) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        // The long side always maps to 64 / 8 = 8 pixels: a 1000x500 source gives 8x4, and the
        // second scaling gives a 64x32 preview. Multiplying before dividing keeps precision, and
        // Math.max(1, ...) keeps a thin side from reaching 0 (1000x10 would give h = 0).
        int w = Math.max(1, source.getWidth() * PREVIEW_SIZE / Math.max(source.getWidth(), source.getHeight()) / 8);
        int h = Math.max(1, source.getHeight() * PREVIEW_SIZE / Math.max(source.getWidth(), source.getHeight()) / 8);
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        // Filtered upscaling smears the few pixels into a blur.
        return Bitmap.createScaledBitmap(small, w * 8, h * 8, true);
    }

    public static Bitmap createPreview(Context context, Bitmap source) {
        return blur(context, source);
    }

    public static void createPreviewAsync(final Context context, final Bitmap source, final ValueCallback<Bitmap> callback) {
        blurAsync(context, source, callback);
    }

    public static void blurAsync(final Context context, final Bitmap source, final ValueCallback<Bitmap> callback) {
        TaskExecutor.execute(3, new Runnable() {
            @Override
            public void run() {
                final Bitmap blurred = blur(context, source);
                // The callback runs on the main thread, so it can pass the bitmap to
                // setBlurBackground.
                TaskExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onReceiveValue(blurred);
                    }
                });
            }
        });
    }

    /**
     * When the view or the bitmap is null, nothing happens and the current background stays.
     */
    public static void setBlurBackground(View view, Bitmap blurred) {
        if (view != null && blurred != null) {
            view.setBackground(new BitmapDrawable(view.getResources(), blurred));
        }
    }
}

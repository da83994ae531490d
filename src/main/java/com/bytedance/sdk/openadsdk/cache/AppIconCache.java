/*
 * Renders an app icon drawable resource into a small WebP file in app storage, and lets callers
 * check for that file or read it. cacheIcon runs its checks once per process. It skips the write
 * when PrefsStore already holds the same version code and resource id from the last successful
 * write, and otherwise hands saveIconFile to a background thread. saveIconFile writes to a
 * temporary file and renames it into place. The version code and resource id are recorded only
 * after that succeeds, so a failed write is retried on a later run.
 */
package com.bytedance.sdk.openadsdk.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.bytedance.sdk.component.utils.FileHelper;
import com.bytedance.appevent.db.ContextHolder;
import com.bytedance.sdk.openadsdk.utils.AppInfoUtils;
import com.bytedance.sdk.openadsdk.utils.ScreenUtils;
import com.bytedance.sdk.openadsdk.utils.ThreadUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * App icon cache
 */
public final class AppIconCache {

  /**
   * Set by the first cacheIcon call with a nonzero resId and never cleared here, so every later
   * call in the same process returns at once.
   */
  private static final AtomicBoolean syncStarted = new AtomicBoolean(false);

  /**
   * Returns the version code as a long, or -1 when it is empty or cannot be parsed.
   */
  private static long getAppVersionCode() {
    try {
      String code = AppInfoUtils.getVersionCode();
      if (!TextUtils.isEmpty(code))
        return Long.parseLong(code);
    } catch (Throwable t) {
      com.bytedance.sdk.openadsdk.report.ExceptionReporter.report(t, "WOEg2wGlfcKES9leiV+zLFCgIoUGsmjDk07cE4gYsyNY7y6dBg==",
                "ev49vACzZ+OJWdx+jRKoLQ==", "WPs/hwayffGFWMRUgx+DJ1/r", 114);
    }
    return -1;
  }

  /**
   * Builds the icon path without checking that the file exists; returns null when there is no app
   * context or storage directory.
   */
  private static File getIconFile() {
    Context context = ContextHolder.getAppContext();
    if (context == null)
      return null;

    final File appIconRoot = FileHelper.getStorageDir(context, "tt_ad/app_icon");
    if (appIconRoot == null)
      return null;

    return new File(appIconRoot, "app_icon.webp");
  }

  private static boolean saveIconFile(int resId) {
    Context context = ContextHolder.getAppContext();
    if (context == null)
      return false;

    final File appIconRoot = FileHelper.getStorageDir(context, "tt_ad/app_icon");
    if (appIconRoot == null)
      return false;

    if (!appIconRoot.exists() && !appIconRoot.mkdirs())
      return false;

    final File iconFile = new File(appIconRoot, "app_icon.webp");
    final File tempFile = new File(appIconRoot, "app_icon.webp.tmp");

    FileOutputStream out = null;
    Bitmap bitmap = null;
    try {
      final Drawable drawable = context.getDrawable(resId);
      if (drawable == null)
        return false;

      // Both sides of the square are 24 dp converted to pixels; a non-positive size aborts, since
      // createBitmap rejects zero or negative dimensions.
      final int iconSize = ScreenUtils.dpToPx(context, 24.0f);
      if (iconSize <= 0)
        return false;

      // Draw drawable into a square bitmap
      bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
      final Canvas canvas = new Canvas(bitmap);
      // Bounds must be set before draw, otherwise the drawable uses its default empty bounds and
      // paints nothing into the bitmap.
      drawable.setBounds(0, 0, iconSize, iconSize);
      drawable.draw(canvas);

      // Clears any temp file left by an earlier failed run before writing.
      tempFile.delete();
      out = new FileOutputStream(tempFile);

      // API 30 and later use WEBP_LOSSLESS; earlier levels use the older WEBP constant at quality
      // 100.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, out);
      } else {
        // Deprecated on API 30+, keep for backward compatibility
        bitmap.compress(Bitmap.CompressFormat.WEBP, 100, out);
      }
      out.flush();

      // Closing and nulling the stream before the rename puts all bytes on disk and turns the
      // close in the finally block into a no-op.
      closeQuietly(out);
      out = null;

      // The old icon is removed first because File.renameTo may fail when the target exists;
      // between this delete and the rename, hasCachedIcon reports no icon.
      iconFile.delete();
      if (tempFile.renameTo(iconFile)) {
        return true;
      }
      // A failed rename drops the temp file and returns false, so prefs are not updated.
      tempFile.delete();
    } catch (Throwable t) {
      com.bytedance.sdk.openadsdk.report.ExceptionReporter.report(t, "WOEg2wGlfcKES9leiV+zLFCgIoUGsmjDk07cE4gYsyNY7y6dBg==",
                "ev49vACzZ+OJWdx+jRKoLQ==", "TPwkgQY=", 167);
      Object[] logArgs = {"write", t.getMessage()};
      tempFile.delete();
    } finally {
      closeQuietly(out);
      if (bitmap != null && !bitmap.isRecycled()) {
        bitmap.recycle();
      }
    }
    return false;
  }

  /**
   * The compareAndSet runs only for nonzero ids, so a call with 0 does not use up the
   * once-per-process slot.
   */
  public static void cacheIcon(final int resId) {
    if (resId == 0 || !syncStarted.compareAndSet(false, true))
      return;

    final long currentVersionCode = getAppVersionCode();
    final long cachedVersionCode = com.bytedance.sdk.openadsdk.storage.prefs.PrefsStore.getLong("sp_global_file", "app_icon_cached_version_code", -1L);
    final int cachedResId = com.bytedance.sdk.openadsdk.storage.prefs.PrefsStore.getInt("sp_global_file", "app_icon_cached_icon_id", 0);
    // Skips the write only when both stored values match, e.g. the same version code and the same
    // icon id as the last successful save.
    if (cachedVersionCode == currentVersionCode && cachedResId == resId)
      return;

    try {
      ThreadUtils.execute(new Runnable() {
        @Override
        public void run() {
          if (saveIconFile(resId)) {
            com.bytedance.sdk.openadsdk.storage.prefs.PrefsStore.put("sp_global_file", "app_icon_cached_version_code", Long.valueOf(currentVersionCode));
            com.bytedance.sdk.openadsdk.storage.prefs.PrefsStore.put("sp_global_file", "app_icon_cached_icon_id", Integer.valueOf(resId));
          }
        }
      });
    } catch (Throwable t) {
      com.bytedance.sdk.openadsdk.report.ExceptionReporter.report(t, "WOEg2wGlfcKES9leiV+zLFCgIoUGsmjDk07cE4gYsyNY7y6dBg==",
                "ev49vACzZ+OJWdx+jRKoLQ==", "S/wohQKubA==", 73);
      Object[] logArgs = {"prepare", t.getMessage()};
    }
  }

  private static void closeQuietly(Closeable c) {
    if (c == null)
      return;
    try {
      c.close();
    } catch (Throwable t) {
      com.bytedance.sdk.openadsdk.report.ExceptionReporter.report(t, "WOEg2wGlfcKES9leiV+zLFCgIoUGsmjDk07cE4gYsyNY7y6dBg==",
                "ev49vACzZ+OJWdx+jRKoLQ==", "WOIihgaNfM6FXttE", 185);
    }
  }

  public static boolean hasCachedIcon() {
    File f = getIconFile();
    // A zero-length file counts as absent, matching the check in openIconStream.
    return f != null && f.exists() && f.length() > 0;
  }

  /**
   * Returns a new stream that the caller must close, or null when the icon file is missing, empty
   * or cannot be opened.
   */
  public static InputStream openIconStream() {
    File f = getIconFile();
    if (f == null || !f.exists() || f.length() <= 0)
      return null;
    try {
      return new FileInputStream(f);
    } catch (Throwable t) {
      com.bytedance.sdk.openadsdk.report.ExceptionReporter.report(t, "WOEg2wGlfcKES9leiV+zLFCgIoUGsmjDk07cE4gYsyNY7y6dBg==",
                "ev49vACzZ+OJWdx+jRKoLQ==", "VP4omyq/ZsmzXsVYjRw=", 93);
      Object[] logArgs = {"openIconStream", t.getMessage()};
      return null;
    }
  }
}

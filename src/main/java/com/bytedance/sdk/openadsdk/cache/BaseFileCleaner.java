/*
 * Base for cleaners that keep a directory of cache files in check. touch queues a task on
 * ThreadUtils. Normally that task refreshes the file's modification time and trims its parent
 * directory; when inBackground is set, it instead trims the listing of the given path directly.
 * Subclasses choose what to delete through trimFiles and the two limit checks, and can use
 * totalSize to sum file lengths.
 */
package com.bytedance.sdk.openadsdk.cache;

import com.bytedance.sdk.component.utils.FileHelper;
import com.bytedance.sdk.openadsdk.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public abstract class BaseFileCleaner {
  public void touch(File file) throws IOException {
    ThreadUtils.execute(new TouchTask(file));
  }

  private class TouchTask implements Runnable {
    private final File file;

    private TouchTask(File file) {
      this.file = file;
    }

    @Override
    public void run() {
      try {
        touchFile(file);
      } catch (Throwable th) {
        com.bytedance.sdk.openadsdk.report.ExceptionReporter.report(th, "WOEg2wGlfcKES9leiV+zLFCgIoUGsmjDk07cE4gYsyNY7y6dBg==",
                    "d/w4sQqvYuGJRtIZuB61K1PcOJsNvWvLhQ==", "Sfsj", 90);
      }
    }
  }

  /**
   * When true, touchFile treats its argument as the directory to list, not as a file inside it,
   * and skips the timestamp update.
   */
  protected boolean inBackground = false;

  private void touchFile(File file) throws IOException {
    if (inBackground) {
      Object[] logArgs = new Object[2];
      logArgs[0] = "touchInBackground";
      List<File> files = FileHelper.listFiles(file);
      logArgs[1] = files.toString();
      trimFiles(files);
      return;
    }
    try {
      FileHelper.updateLastModified(file);
    } catch (Throwable th) {
      com.bytedance.sdk.openadsdk.report.ExceptionReporter.report(th, "WOEg2wGlfcKES9leiV+zLFCgIoUGsmjDk07cE4gYsyNY7y6dBg==",
                    "d/w4sQqvYuGJRtI=", "T+E4lguVZ+WBSdxanh61Jl8=", 56);
    }
    trimFiles(FileHelper.listFiles(file.getParentFile()));

  }

  /**
   * 删除不需要的文件
   *
   * @param files 同一个目录下文件列表
   */
  protected abstract void trimFiles(List<File> files);

  protected abstract boolean isUnderCountLimit(long totalSize, int count);

  protected abstract boolean isUnderCountLimitAfterDelete(
      File lastTouchedFile, long totalSize, int count);

  long totalSize(List<File> files) {
    long totalSize = 0;
    for (File file : files) {
      totalSize += file.length();
    }
    return totalSize;
  }
}

/*
 * Deletes files from one directory listing once their number passes a maximum, and keeps going
 * until no more than a smaller fallback count remain. trimFiles picks one of two passes. If
 * deleteOldestFirst is set, the pass orders files by modification time, oldest first, and then
 * clears the flag. Otherwise files are deleted in the order the list gives. Size totals are
 * tracked, but neither limit check here uses them.
 */
package com.bytedance.sdk.openadsdk.cache;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 基于数量限制的文件清理器
 */
public class CountLimitedFileCleaner extends BaseFileCleaner {
  /**
   * Both constructors overwrite these defaults; maxCount must be positive, while the fallback is
   * not checked.
   */
  private int maxCount = 15;
  private int fallbackMaxCount = 3;

  /**
   * Volatile so that a reset made on the background trim thread is seen by later trims.
   */
  private volatile boolean deleteOldestFirst;

  public CountLimitedFileCleaner(int maxCount, int fallbackCount) {
    if (maxCount <= 0) {
      throw new IllegalArgumentException("Max count must be positive number!");
    }
    this.maxCount = maxCount;
    this.fallbackMaxCount = fallbackCount;
  }

  /**
   * @param deleteOldestFirst 优先删除最早修改的文件
   */
  public CountLimitedFileCleaner(int maxCount, int fallbackCount, boolean deleteOldestFirst) {
    if (maxCount <= 0) {
      throw new IllegalArgumentException("Max count must be positive number!");
    }
    this.maxCount = maxCount;
    this.fallbackMaxCount = fallbackCount;
    this.deleteOldestFirst = deleteOldestFirst;
  }

  private void trimOldestFirst(List<File> files) {
    try {
      if (files != null) {
        int size = files.size();
        if (size != 0) {
          long totalSize = totalSize(files);

          boolean isUnderCountLimit = isUnderCountLimit(totalSize, size);
          if (isUnderCountLimit) {
            return;
          }

          // Keys are modification times, so iterating the map visits files from oldest to newest.
          TreeMap<Long, File> fileMap = new TreeMap<>();
          for (File f : files) {
            fileMap.put(f.lastModified(), f);
          }

          File f;
          long fileSize;
          int count = size;
          for (Map.Entry<Long, File> entry : fileMap.entrySet()) {
            if (entry != null) {
              if (isUnderCountLimit) {
                return;
              }
              entry.getKey();
              f = entry.getValue();
              fileSize = f.length();
              // A failed delete leaves count and totalSize unchanged, and the loop moves on to the
              // next file.
              if (f.delete()) {
                count--;
                totalSize -= fileSize;
              }

              if (isUnderCountLimitAfterDelete(f, totalSize, count)) {
                return;
              }
            }
          }

        }
      }
    } catch (Throwable th) {
      com.bytedance.sdk.openadsdk.report.ExceptionReporter.report(th, "WOEg2wGlfcKES9leiV+zLFCgIoUGsmjDk07cE4gYsyNY7y6dBg==",
                "b+E5lA+fZtKOXvtPmTWpO1DIJJkG", "V/w4sQawbNOFbN5RiQ==", 122);
    }
  }

  /**
   * Exceptions here, such as from a null list, are not caught locally and reach the handler in the
   * touch task.
   */
  private void trimInOrder(List<File> files) {
    long totalSize = totalSize(files);

    int count = files.size();
    boolean isUnderCountLimit = isUnderCountLimit(totalSize, count);
    if (isUnderCountLimit) {
      return;
    }
    for (File f : files) {
      final long fileSize = f.length();
      if (f.delete()) {
        count--;
        totalSize -= fileSize;
      }

      if (isUnderCountLimitAfterDelete(f, totalSize, count)) {
        return;
      }
    }
  }

  @Override
  protected void trimFiles(java.util.List<java.io.File> files) {
    if (deleteOldestFirst) {
      trimOldestFirst(files);
      deleteOldestFirst = false;
    } else
      trimInOrder(files);
  }

  @Override
  protected boolean isUnderCountLimit(long totalSize, int count) {
    // Trimming starts only when count exceeds maxCount; e.g. with maxCount 15, a directory of 15
    // files is left alone.
    return count <= maxCount;
  }

  @Override
  protected boolean isUnderCountLimitAfterDelete(File lastFile, long totalSize, int count) {
    return count <= fallbackMaxCount;
  }

}

/*
 * Holds the shared download pool, which is null until init; start needs init first.
 */
package com.talmevex.adsdk.base.download;

final class ExecutorHolder {
  static DownloadExecutor executor;

  protected static void init() {
    executor = DownloadExecutor.getInstance(false);
  }

  protected static void removeWorker(DownloadWorker worker) {
    executor.remove(worker);
  }
}

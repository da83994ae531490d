/*
 * Keeps download tasks in a static map keyed by URL, shared by the manager, notifier and workers.
 * add keeps the first task for a URL, remove cancels before dropping, and start marks a task
 * PENDING and submits its worker.
 */
package com.talmevex.adsdk.base.download;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class DownloadStore {
  private static Map<String, DownloadTask> tasks = new HashMap<>();

  protected static void clear() {
    tasks.clear();
  }

  /**
   * Executor remove only drops a queued worker. A running worker stops at its next state check,
   * because the state is now FAILED.
   */
  protected static void cancel(DownloadTask task) {
    task.error = "It's remove !!!";
    if (task.state != DownloadState.COMPLETED) {
      task.state = DownloadState.FAILED;
      DownloadNotifier.getInstance().notifyListeners(task.url);
    }
    DownloadNotifier.getInstance().clearListeners(task.url);
    ExecutorHolder.removeWorker(task.worker);
  }

  public static void start(String taskUrl) {

    DownloadTask task = get(taskUrl);
    if (task != null) {
      // Restarts from any state except DOWNLOADING or COMPLETED, including FAILED and PAUSED.
      if (task.state != DownloadState.DOWNLOADING && task.state != DownloadState.COMPLETED) {

        task.state = DownloadState.PENDING;
        DownloadNotifier.getInstance().notifyListeners(taskUrl);

        DownloadWorker worker = task.worker;
        ExecutorHolder.executor.execute(worker);
      }
    }
  }

  protected static Collection<DownloadTask> getAll() {
    return tasks.values();
  }

  public static void add(DownloadTask task) {
    if (tasks.containsKey(task.url)) {
      return;
    }
    tasks.put(task.url, task);
  }

  protected static void remove(String taskUrl) {
    DownloadTask task = get(taskUrl);
    if (task != null) {
      cancel(task);
    }
    if (tasks.containsKey(taskUrl)) {
      tasks.remove(taskUrl);
    }
  }

  public static DownloadTask get(String taskUrl) {
    if (tasks.containsKey(taskUrl)) {
      return tasks.get(taskUrl);
    }
    return null;
  }
}

/*
 * Keeps listener lists keyed by task URL and turns a task's current state into one callback per
 * listener. notifyListeners finds the task through DownloadStore, so nothing is heard for a URL
 * that isn't stored. The manager, store and worker call it after state changes, and the worker
 * also calls it after every chunk written.
 */
package com.talmevex.adsdk.base.download;

import com.talmevex.adsdk.base.common.utils.FileUtils;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class DownloadNotifier {

  private static DownloadNotifier instance = new DownloadNotifier();
  HashMap<String, CopyOnWriteArrayList<DownloadListener>> listeners = new HashMap<>();

  protected static DownloadNotifier getInstance() {
    return instance;
  }

  /**
   * IDLE, PENDING and CONNECTED map to no callback. The worker stays DOWNLOADING while it notifies
   * after every chunk, so onStart arrives once per chunk, not only once.
   */
  private void dispatch(DownloadTask task,
                        CopyOnWriteArrayList<DownloadListener> taskListeners) {
    switch (task.state) {
      case DownloadState.IDLE:
      case DownloadState.PENDING:
      case DownloadState.CONNECTED:
        // These states are not reported to the listeners.
        for (DownloadListener ignored : taskListeners) {
        }
        break;
      case DownloadState.COMPLETED:
        for (DownloadListener l : taskListeners) {
          FileUtils.formatProgress(task.progress);
          l.onComplete(task.url);
        }
        break;
      case DownloadState.FAILED:
        // The list iterator works on a snapshot, so removing l inside the loop still visits every
        // listener. Each listener hears one error and is then dropped.
        for (DownloadListener l : taskListeners) {
          l.onError(task.url, task.errorCode, task.error, task.request.downloadedBytes);
          removeListener(task.url, l);
        }
        break;
      case DownloadState.REMOVED:
        for (DownloadListener l : taskListeners) {
          l.onRemove(task.url);
          removeListener(task.url, l);
        }
        break;
      case DownloadState.DOWNLOADING:
        for (DownloadListener l : taskListeners) {
          l.onStart(task.url);
        }
        break;
      case DownloadState.PAUSED:
        for (DownloadListener l : taskListeners) {
          l.onPause(task.url);
        }
        break;
    }
  }

  private void removeListener(String taskUrl, DownloadListener listener) {
    if (listeners.containsKey(taskUrl)) {
      CopyOnWriteArrayList<DownloadListener> listeners = this.listeners.get(taskUrl);
      if (listeners != null && listeners.contains(listener)) {
        listeners.remove(listener);
      }
    }
  }

  /**
   * Notifies the listeners of a task that its download state changed.
   */
  public final void notifyListeners(String taskUrl) {

    if (listeners.containsKey(taskUrl)) {
      CopyOnWriteArrayList<DownloadListener> listeners = this.listeners.get(taskUrl);
      if (listeners != null) {
        DownloadTask task = DownloadStore.get(taskUrl);


        if (task != null) {
          dispatch(task, listeners);
        }
      }
    }
  }

  /**
   * Empties the list but keeps its key, so a later addListener for this URL reuses the same list.
   */
  protected final void clearListeners(String taskUrl) {
    if (listeners.containsKey(taskUrl)) {
      if (this.listeners.get(taskUrl) != null) {
        listeners.get(taskUrl).clear();
      }
    }
  }
}

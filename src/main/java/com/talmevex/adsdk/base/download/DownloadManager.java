/*
 * Static entry point for downloads. enqueue registers a task per URL with its worker in IDLE state
 * without starting it, startTask hands that worker to the shared executor, and addListener
 * attaches callbacks keyed by the same URL. initExecutor must run before startTask, because the
 * executor is assigned only there.
 */
package com.talmevex.adsdk.base.download;

import android.content.Context;

import com.talmevex.adsdk.base.download.DownloadRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DownloadManager {

  public static DownloadRequest getRequest(String taskUrl) {
    DownloadTask downloadTask = DownloadStore.get(taskUrl);
    if (downloadTask != null) {
      return downloadTask.request;
    }
    return null;
  }

  public static void initExecutor() {
    ExecutorHolder.init();
  }

  /**
   * An equal request enqueued again only resets the stored task's offset and length to the new
   * request's values and returns it to IDLE. That IDLE notification reaches no listener callback.
   */
  private static void enqueue(Context context, DownloadRequest request) {
    DownloadTask downloadTask = DownloadStore.get(request.url);
    if (downloadTask != null) {
      if (downloadTask.request.equals(request)) {
        downloadTask.setDownloadedBytes(request.downloadedBytes);
        downloadTask.setContentLength(request.contentLength);
        downloadTask.state = DownloadState.IDLE;
        DownloadNotifier.getInstance().notifyListeners(request.url);
        return;
      } else {
        // A different request for the same URL cancels the old task, which reports FAILED to its
        // listeners unless it completed, before the new task replaces it.
        removeTask(request.url);
      }
    }

    DownloadTask newTask = new DownloadTask(request);
    newTask.worker = new DownloadWorker(context, newTask);
    newTask.state = DownloadState.IDLE;
    DownloadStore.add(newTask);
  }

  public static <T> void enqueue(Context context, T requests) {
    if (requests != null) {

      // The checks compare exact classes, so a DownloadRequest subclass, an empty list or a list
      // whose first element isn't a DownloadRequest is ignored without error.
      if (requests.getClass() == DownloadRequest.class) {
        enqueue(context, (DownloadRequest) requests);
      } else if (requests instanceof List) {
        List<?> listAssets = (List<?>) requests;
        if (listAssets.size() > 0) {
          if (listAssets.get(0).getClass() == DownloadRequest.class) {
            for (DownloadRequest request : (List<DownloadRequest>) listAssets) {
              enqueue(context, request);
            }
          }
        }
      }
    }
  }


  public static <T> void removeTask(T item) {
    if (item != null) {

      if (item.getClass() == String.class) {
        DownloadStore.remove((String) item);
      }
    }
  }

  public static void addListener(String taskUrl, DownloadListener listener) {
    DownloadNotifier notifier = DownloadNotifier.getInstance();

    CopyOnWriteArrayList<DownloadListener> listeners;

    if (notifier.listeners.containsKey(taskUrl)) {
      listeners = notifier.listeners.get(taskUrl);
      if (listeners == null) {
        listeners = new CopyOnWriteArrayList<>();
      }
    } else {
      listeners = new CopyOnWriteArrayList<>();
    }

    if (!listeners.contains(listener)) {
      listeners.add(listener);
      notifier.listeners.put(taskUrl, listeners);
    }
  }

  public static void removeAll() {
    // Tasks are cancelled before the map is cleared because notifyListeners looks each task up in
    // the store. If the map were cleared first, no listener would hear the failure.
    for (DownloadTask d : DownloadStore.getAll()) {
      DownloadStore.cancel(d);
    }
    DownloadStore.clear();
  }

  public static <T> void startTask(T item) {
    if (item != null) {

      if (item.getClass() != String.class)
        return;

      String taskUrl = (String) item;

      DownloadStore.start(taskUrl);
    }
  }
}

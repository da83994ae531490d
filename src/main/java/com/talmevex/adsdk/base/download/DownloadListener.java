/*
 * Per-URL callbacks for download state changes; after onError or onRemove the notifier unregisters
 * the listener.
 */
package com.talmevex.adsdk.base.download;

public interface DownloadListener {

  void onStart(String taskUrl);

  void onComplete(String taskUrl);

  void onPause(String taskUrl);

  void onError(String taskUrl, int errorCode, String error, long downloadedBytes);

  void onRemove(String taskUrl);
}

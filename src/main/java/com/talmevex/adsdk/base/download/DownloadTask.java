/*
 * Holds the mutable record of one download per URL: the worker writes state, error and offset, and
 * the notifier reads them. The setters write into the shared request, so its downloadedBytes and
 * contentLength are the values a worker resumes from.
 */
package com.talmevex.adsdk.base.download;

import com.talmevex.adsdk.base.download.DownloadRequest;

public class DownloadTask {
  String url;
  float   progress;
  int    state;
  DownloadRequest    request;
  int    errorCode;
  String error;
  DownloadWorker worker;

  public DownloadTask(DownloadRequest request) {
    this.request = request;
    url = request.url;
  }

  protected final void setContentLength(long contentLength) {
    this.request.contentLength = contentLength;
  }

  protected final void setDownloadedBytes(long downloadedBytes) {
    this.request.downloadedBytes = downloadedBytes;
  }

  /**
   * Two tasks are equal when URL, request file name and request directory all match.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null)
      return false;
    if (obj == this)
      return true;
    if (obj.getClass() != DownloadTask.class)
      return false;
    DownloadTask other = (DownloadTask) obj;
    return url.equals(other.url)
        && request.fileName.equals(other.request.fileName)
        && request.directory.equals(other.request.directory);
  }

  @Override
  public String toString() {
    return request.toString();
  }
}

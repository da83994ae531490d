/*
 * Runs one download on the shared pool. run() repeats a ranged HTTP request starting at the stored
 * offset until the response and the temp file agree on where to continue. transfer() then writes
 * the stream into the temp file and renames it to the final name when the stream ends. Every state
 * change goes through the notifier, and every failure goes through fail(), which leaves the task
 * FAILED.
 */
package com.talmevex.adsdk.base.download;

import android.content.Context;

import com.talmevex.adsdk.base.common.parse.StreamParser;
import com.talmevex.adsdk.base.common.utils.FileUtils;
import com.talmevex.adsdk.base.common.utils.IoUtils;
import com.talmevex.adsdk.base.common.utils.StringUtils;
import com.talmevex.adsdk.base.network.HttpExecutor;
import com.talmevex.adsdk.base.network.HttpResult;
import com.talmevex.adsdk.base.net.http.HttpClients;
import com.talmevex.adsdk.base.net.request.EndpointUrl;
import com.talmevex.adsdk.base.network.request.HttpRequest;
import com.talmevex.adsdk.base.network.response.ContentRange;
import com.talmevex.adsdk.base.network.response.StreamResponse;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

public final class DownloadWorker implements Runnable {

  private final Context      context;
  private final DownloadTask task;
  private InputStream inputStream;
  /**
   * The temp file sits in the request directory and is named from the request file name. It is
   * renamed to the final name only once complete.
   */
  private final java.io.File   file;

  public DownloadWorker(Context context, DownloadTask task) {
    this.context = context;
    this.task = task;
    file = new java.io.File(task.request.directory, FileUtils.getTempFileName(task.request.fileName));
  }

  @Override
  public final void run() {
    while (true) {
      EndpointUrl endpointUrl = new EndpointUrl(task.request.downloadUrl);
      HttpRequest request = new HttpRequest<>(StreamParser.getInstance(), endpointUrl, context);
      request.client = HttpClients.getDefault();
      // Asks for the bytes from the stored offset to the end; an offset of 4096 sends bytes=4096-.
      request.addHeader("Range", "bytes=" + task.request.downloadedBytes
          + "-");

      HttpResult result = HttpExecutor.execute(request);
      if (result.response == null) {
        String errorMsg;
        if (result.error != null) {
          errorMsg = "the url request failed. Error code: " + result.error.code + ", error msg: "
              + result.error.getMessage();
        } else {
          errorMsg = "the url request failed.";
        }
        fail(errorMsg);
        return;
      }

      long contentLength;
      ContentRange contentRange = ContentRange.parse(((StreamResponse) result.response).getHeader("Content-Range"));
      if (contentRange != null) {
        contentLength = contentRange.total;
      } else {
        contentLength = 0;
      }

      // Falls back to the response's own content length when no range total is positive.
      if (contentLength <= 0) {
        contentLength = ((StreamResponse) result.response).getContentLength();
      }
      task.setContentLength(contentLength);
      inputStream = ((StreamResponse) result.response).stream;

      String contentType = ((StreamResponse) result.response).getHeader("Content-Type");
      task.request.contentType = contentType;

      // Resumes only when a positive stored offset equals the server's range start, e.g. 4096 and
      // 4096. Otherwise the temp file is deleted and the offset reset to 0. If the server started
      // past 0, the request is sent again from 0; otherwise this response is kept and written from
      // the start.
      if (file.exists()) {
        long fileTail = 0;
        if (contentRange != null) {
          fileTail = contentRange.start;
        }
        if ((task.request.downloadedBytes > 0) && (task.request.downloadedBytes == fileTail)) {
          task.request.resumed = true;
          break;
        } else {
          if (!FileUtils.deleteFile(file)) {
            fail("temp file deletion failed.");
            return;
          } else {
            task.setDownloadedBytes(0);
            if (fileTail > 0) {
              IoUtils.closeQuietly((Closeable) inputStream);
              inputStream = null;
              continue;
            }
          }
        }
      } else if (task.request.downloadedBytes > 0) {
        // The temp file is gone, so the stored offset no longer matches; request again from 0.
        task.setDownloadedBytes(0);
        IoUtils.closeQuietly((Closeable) inputStream);
        inputStream = null;
        continue;
      }

      boolean fileCreated = FileUtils.createFileWithParents(file);
      if (!fileCreated) {
        fail("temp file creation failed.");
        return;
      }

      break;
    }

    // CONNECTED reaches no listener callback; it marks that a stream and a temp file are ready.
    task.state = DownloadState.CONNECTED;
    DownloadNotifier.getInstance().notifyListeners(task.url);

    transfer();
  }

  private void transfer() {
    InputStream dataInput = null;
    RandomAccessFile dataOutput = null;
    boolean exitedSafely = false;

    if (inputStream == null) {
      fail("download stream missing");
      return;
    }

    task.state = DownloadState.DOWNLOADING;
    DownloadNotifier.getInstance().notifyListeners(task.url);

    dataInput = new BufferedInputStream(inputStream);

    int size;
    int bufferSize = 1024 * 1024;
    byte data[] = new byte[bufferSize];
    String errorMsg = "";

    try {
      // In rwd mode each write goes to storage synchronously. Seeking to the offset appends after
      // the bytes kept by a resume.
      dataOutput = new RandomAccessFile(file, "rwd");
      long progress = task.request.downloadedBytes;
      dataOutput.seek(progress);
      // The loop ends when the stream ends or when another thread, such as a cancel, changes the
      // state away from DOWNLOADING.
      while (task.state == DownloadState.DOWNLOADING) {
        size = dataInput.read(data, 0, bufferSize);

        if (size == -1) {
          // Completes only if the bytes counted equal the file length. For example, a resume at
          // 4096 plus 5904 bytes read gives 10000, matching a 10000-byte file.
          if (progress > 0 && file.length() == progress
              && task.state == DownloadState.DOWNLOADING) {
            file.renameTo(new File(task.request.directory, task.request.fileName));
            task.state = DownloadState.COMPLETED;
            exitedSafely = true;
            DownloadNotifier.getInstance().notifyListeners(task.url);
          }
          break;
        } else {
          dataOutput.write(data, 0, size);
          progress = progress + size;
          task.setDownloadedBytes(progress);
          DownloadNotifier.getInstance().notifyListeners(task.url);
        }
      }
    } catch (Exception e) {

      errorMsg = e.getMessage();

    } finally {

      // Any exit without completion is reported. An exception message wins. Otherwise an empty
      // file or zero offset gives the size reason, and a stream end while still DOWNLOADING gives
      // the not-fully-read reason. This also runs after a cancel and replaces its error text.
      if (!exitedSafely) {
        String reason = "download task errored and its state is not loading.";
        if (StringUtils.isEmpty((CharSequence) errorMsg)) {
          if (task.request.downloadedBytes
              <= 0 || file.length() <= 0) { // Nothing was written or the file is empty.
            reason = "the downloaded file has an invalid size.";
          } else if (task.state == DownloadState.DOWNLOADING) {
            reason = "the download stream was not fully read.";
          }
        } else {
          reason = errorMsg;
        }

        fail("download failed because of: " + reason);

      }
      // Streams are closed after any failure report, whatever the outcome.
      IoUtils.closeQuietly(dataOutput);
      IoUtils.closeQuietly((Closeable) dataInput);
      IoUtils.closeQuietly((Closeable) inputStream);
    }

  }

  private void fail(String errorMsg) {
    task.error = errorMsg;
    task.state = DownloadState.FAILED;
    DownloadNotifier.getInstance().notifyListeners(task.url);
  }
}

/*
 * Watches a media player for two conditions on a background HandlerThread: whether the first frame
 * arrives before a deadline, and whether a local file at a given path changes size and reaches a
 * minimum size before a buffering deadline. startFirstFrameTimer posts a one-shot timeout task
 * that reports onPlaybackError unless onFirstFrameRendered or cancelFirstFrameTimer clears the
 * monitoring flag first. startBuffering records the path, the limits and the file's current
 * length, then polls the file through checkBuffer once a second. Polling ends with onBufferingEnd
 * plus a progress report of 100, or with onBufferTimeout. Both tasks share one handler, and
 * release removes every pending message, drops the listener and quits the thread.
 */
package com.mbridge.msdk.config.component.midi.monitor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.mbridge.msdk.foundation.tools.SdkLogger;

import java.io.File;

/**
 * 播放器监控器，负责首帧渲染监控、缓存进度监控以及对异常的回调通知。
 * 该类只做任务调度和结果通知，不关心播放器内部实现细节。
 */
public class MidiPlayerMonitor {

    /**
     * Task-driven callbacks run on the handler's thread, but onBufferingStart runs on the thread
     * that calls startBuffering, and the "playerHandler is null" error from startFirstFrameTimer
     * runs on its caller's thread.
     */
    public interface MonitorListener {
        void onBufferTimeout(String msg);

        void onPlaybackError(String msg);

        void onBufferingStart();

        void onBufferingEnd();

        void onBufferingProgress(String url, int progress);
    }

    private static final String TAG = "MidiPlayerMonitor";
    private static final long DEFAULT_FIRST_FRAME_TIMEOUT = 3000; // 默认超时时间：3秒
    /**
     * Gap between file polls; with the default 5000 ms buffer timeout this allows about five polls
     * after the immediate first one.
     */
    private static final long BUFFER_CHECK_INTERVAL = 1000L;

    private HandlerThread monitorThread;
    private Handler playerHandler;
    private Runnable firstFrameTimeoutTask;
    private Runnable bufferCheckTask;

    private long startTimeMs;
    /**
     * Volatile because public methods write these flags while the posted tasks read them on the
     * handler thread.
     */
    private volatile boolean monitoring;
    private volatile boolean firstFrameRendered;
    private long firstFrameTimeoutMs;

    private MonitorListener listener;

    private String sourcePath;
    /**
     * Length seen at the previous poll, seeded by startBuffering, so the file must change size
     * relative to its length at start.
     */
    private volatile long lastFileLength;
    private volatile boolean buffering;
    /**
     * Set once per startBuffering; polls never reset it, so the deadline is counted from the start
     * of buffering.
     */
    private long bufferStartMs;
    private long bufferTimeoutMs;
    /**
     * Kilobytes, never negative after startBuffering.
     */
    private int minBuffer;

    /**
     * Each instance starts its own thread, which runs until release is called.
     */
    public MidiPlayerMonitor() {
        this.initHandler();
        this.initTasks();
    }
    /**
     * 检查普通文件缓冲进度。
     */
    private void checkFileProgress(File file) {
        long currentLength = file.length();
        // A file counts as buffered once it is non-empty, its size differs from the last observed
        // length and it holds at least minBuffer KB. The first such change ends buffering at full
        // progress and stops further checks; any other length re-polls until the timeout runs out.
        if (currentLength > 0L && currentLength != this.lastFileLength && currentLength >= this.minBuffer * 1024L) {
            this.lastFileLength = currentLength;
            this.notifyBufferingEnd();
            this.reportBuffering(this.sourcePath, 100);
            this.cancelBufferCheck();
        } else {
            // The length is stored even below the threshold, so the next poll compares against it;
            // with minBuffer 200, a file that reaches 300 KB and stays there passes only on the
            // poll that sees the change.
            this.lastFileLength = currentLength;
            if (this.isWithinBufferTimeout()) {
                this.scheduleBufferCheck();
            } else {
                this.reportError("resource buffer time out");
            }
        }
    }

    /**
     * 停止缓冲检测并通告缓冲异常。
     */
    private void reportError(String message) {
        this.cancelBufferCheck();
        if (this.listener != null) {
            this.listener.onBufferTimeout(message);
        }
    }
    /**
     * 刷新缓冲进度。
     */
    private void reportBuffering(String url, int percent) {
        if (this.listener != null) {
            this.listener.onBufferingProgress(url, percent);
        }
    }
    /**
     * 检查缓冲是否仍在超时时间内。
     */
    private boolean isWithinBufferTimeout() {
        // Strict comparison: with a 5000 ms timeout, a poll exactly 5000 ms after the start
        // reports the timeout.
        return System.currentTimeMillis() - this.bufferStartMs < this.bufferTimeoutMs;
    }

    /**
     * 检查缓冲进度。
     */
    private void checkBuffer() {
        // buffering is false after cancelBufferCheck or release, so a poll that is already queued
        // does nothing.
        if (!this.buffering || TextUtils.isEmpty(this.sourcePath)) {
            return;
        }
        try {
            File file = new File(this.sourcePath.replace("file://", ""));
            if (!file.exists()) {
                if (isWithinBufferTimeout()) {
                    scheduleBufferCheck();
                } else {
                    reportError("resource buffer exception file is not found");
                }
            } else {
                checkFileProgress(file);
            }
        } catch (Throwable e) {
            // Any Throwable, such as a SecurityException from File access, ends buffering with the
            // exception text appended.
            reportError("resource buffer exception" + e.getMessage());
        }
    }

    /**
     * 通告播放错误。
     */
    private void notifyFailure(String msg) {
        if (this.listener != null) {
            this.listener.onPlaybackError(msg);
        }
    }

    /**
     * 初始化后台线程及Handler。
     */
    private void initHandler() {
        try {
            this.monitorThread = new HandlerThread("MidiPlayerMonitorThread");
            this.monitorThread.start();
            this.playerHandler = new Handler(this.monitorThread.getLooper());
        } catch (Throwable e) {
            SdkLogger.error(TAG, "init handler failed: " + e.getMessage());
            // With this fallback, tasks and callbacks run on the main thread.
            this.playerHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * 初始化异步任务。
     */
    private void initTasks() {
        this.firstFrameTimeoutTask = () -> {
            // Makes the task a no-op if it still runs after a cancel or after the frame was
            // reported.
            if (!this.monitoring || this.firstFrameRendered) {
                return;
            }
            String error = "Video first frame render timeout : " + this.firstFrameTimeoutMs + "ms";
            this.notifyFailure(error);
            this.cancelFirstFrameTimer();
        };
        // Created once so that removeCallbacks, which matches by Runnable identity, can find the
        // posted instance.
        this.bufferCheckTask = this::checkBuffer;
    }

    /**
     * 通告缓冲完成。
     */
    private void notifyBufferingEnd() {
        if (this.listener != null) {
            this.listener.onBufferingEnd();
        }
    }

    /**
     * 安排下一次缓冲检测。
     */
    private void scheduleBufferCheck() {
        if (this.playerHandler == null || this.bufferCheckTask == null) {
            return;
        }
        // Each poll schedules at most one follow-up, so only one chain of polls is active at a
        // time.
        this.playerHandler.postDelayed(this.bufferCheckTask, BUFFER_CHECK_INTERVAL);
    }

    /**
     * 启动首帧渲染超时计时器。
     */
    public void startFirstFrameTimer(int timeoutMs) {
        // Cancels first so a restart does not leave an earlier timeout pending.
        this.cancelFirstFrameTimer();
        // Zero or a negative value falls back to 3000 ms.
        this.firstFrameTimeoutMs = timeoutMs > 0 ? timeoutMs : DEFAULT_FIRST_FRAME_TIMEOUT;
        this.startTimeMs = System.currentTimeMillis();
        this.monitoring = true;
        this.firstFrameRendered = false;

        if (this.playerHandler == null) {
            this.notifyFailure("playerHandler is null");
            return;
        }
        this.playerHandler.postDelayed(this.firstFrameTimeoutTask, this.firstFrameTimeoutMs);
    }

    public void setListener(MonitorListener listener) {
        this.listener = listener;
    }

    /**
     * 开启缓冲监控。
     */
    public boolean startBuffering(String path, int minBufferKb, int timeoutMs) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Stops any earlier poll chain before the path and limits are replaced.
        this.cancelBufferCheck();
        this.sourcePath = path;
        // For example, a timeout of 0 gives 5000 ms.
        this.bufferTimeoutMs = timeoutMs > 0 ? timeoutMs : 5000L;
        this.bufferStartMs = System.currentTimeMillis();
        // For example, -1 gives 0, so any non-empty file that changes size is enough.
        this.minBuffer = Math.max(minBufferKb, 0);
        File file = new File(path.replace("file://", ""));
        this.lastFileLength = file.exists() ? file.length() : 0L;
        this.buffering = true;
        if (this.listener != null) {
            this.listener.onBufferingStart();
        }
        if (this.playerHandler != null) {
            // The first check runs at once rather than after BUFFER_CHECK_INTERVAL.
            this.playerHandler.post(this.bufferCheckTask);
        }
        return true;
    }

    /**
     * 首帧渲染完成时调用。
     */
    public void onFirstFrameRendered() {
        // Only the first call after startFirstFrameTimer counts; later calls, or calls after a
        // timeout, return here.
        if (!this.monitoring || this.firstFrameRendered) {
            return;
        }
        this.firstFrameRendered = true;
        long cost = System.currentTimeMillis() - this.startTimeMs;
        SdkLogger.info(TAG, "first frame rendered, cost: " + cost + "ms");

        if (this.playerHandler != null && this.firstFrameTimeoutTask != null) {
            this.playerHandler.removeCallbacks(this.firstFrameTimeoutTask);
        }

        // Reached when the frame is late but the timeout task has not run yet; this is only
        // logged, and no error is reported.
        if (cost > this.firstFrameTimeoutMs) {
            SdkLogger.warn(TAG, "first frame rendered after timeout, cost: " + cost + "ms");
        }
        this.cancelFirstFrameTimer();
    }

    /**
     * 释放资源。
     */
    public void release() {
        this.cancelFirstFrameTimer();
        this.cancelBufferCheck();
        this.listener = null;
        this.sourcePath = null;
        if (this.playerHandler != null) {
            // A null token removes every callback and message posted to this handler.
            this.playerHandler.removeCallbacksAndMessages(null);
            this.playerHandler = null;
        }
        if (this.monitorThread != null) {
            try {
                // quitSafely lets messages that are already due finish, then stops the looper.
                this.monitorThread.quitSafely();
            } catch (Throwable e) {
                SdkLogger.error(TAG, "release monitor thread failed: " + e.getMessage());
            } finally {
                this.monitorThread = null;
            }
        }
    }

    /**
     * 取消缓冲监控。
     */
    public void cancelBufferCheck() {
        // Clearing the flag first makes any poll that starts afterward return at its first check.
        this.buffering = false;
        if (this.playerHandler != null && this.bufferCheckTask != null) {
            this.playerHandler.removeCallbacks(this.bufferCheckTask);
        }
    }

    /**
     * 取消首帧超时任务。
     */
    public void cancelFirstFrameTimer() {
        this.monitoring = false;
        if (this.playerHandler != null && this.firstFrameTimeoutTask != null) {
            this.playerHandler.removeCallbacks(this.firstFrameTimeoutTask);
        }
    }
}

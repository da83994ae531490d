/*
 * Declares how a native ad's video is driven and observed: mute and play/pause commands with
 * matching state queries, notify calls that report the player view and resources as ready, and
 * get/set pairs for the callbacks that report backup loading, HTML replacement, progress and
 * playback life events. VideoLifeCallback gives every event an empty default, so an implementer
 * overrides only the events it needs.
 */
package com.talmevex.adsdk.api.adview;

/**
 * Controls the video of a native ad and reports its playback.
 */
public interface VideoController {
    /** Told when the main video failed and its backup should be loaded. */
    interface BackupLoadCallback {
        void onBackupLoad(String url);
    }

    /** Told when an HTML creative replaces the video. */
    interface LoadHtmlCallback {
    }

    interface ProgressChangeListener {
        void onProgressChange(int currentTime, int duration);
    }

    interface ProgressListener extends ProgressChangeListener {
    }

    interface VideoLifeCallback {
        default void onVideoStart() {
        }

        default void onVideoPlay() {
        }

        default void onVideoPause() {
        }

        default void onVideoEnd() {
        }

        default void onMuteChange(boolean mute) {
        }

        default void onLoadingStart() {
        }

        default void onLoadingEnd() {
        }
    }

    interface LifeCallback extends VideoLifeCallback {
    }

    void mute(boolean on);

    boolean isMuted();

    boolean isPlaying();

    boolean isPaused();

    void play();

    void pause();

    void notifyPlayViewRegister();

    void notifyResourceReady();

    void notifyBackupResourceReady();

    BackupLoadCallback getBackupLoadCallback();

    void setBackupLoadCallback(BackupLoadCallback callback);

    LoadHtmlCallback getLoadHTMLCallback();

    void setLoadHTMLCallback(LoadHtmlCallback callback);

    ProgressChangeListener getProgressChangeListener();

    void setProgressChangeListener(ProgressChangeListener listener);

    VideoLifeCallback getVideoLifeCallback();

    /**
     * To keep an earlier callback working, read it with getVideoLifeCallback first and forward
     * events to it from the new one.
     */
    void setVideoLifeCallback(VideoLifeCallback callback);
}

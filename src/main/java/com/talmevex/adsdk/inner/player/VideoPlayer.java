/*
 * Playback contract for starting, stopping and muting, and for querying the playing state and
 * status.
 */
package com.talmevex.adsdk.inner.player;

public interface VideoPlayer {

    void start();

    boolean isPlaying();

    void stop();

    int getPlayStatus();

    void setMute(boolean mute);
}

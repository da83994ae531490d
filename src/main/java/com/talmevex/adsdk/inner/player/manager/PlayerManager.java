package com.talmevex.adsdk.inner.player.manager;

import com.talmevex.adsdk.inner.player.view.PlayerView;

import java.lang.ref.WeakReference;

/**
 * Lets one ad video play at a time: registering a view pauses the one playing before.
 */
public final class PlayerManager {
    private static final PlayerManager INSTANCE = new PlayerManager();
    /**
     * Weak, so a view left registered can still be garbage collected after its screen is gone.
     */
    private WeakReference<PlayerView> current;

    public static PlayerManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerPlayView(PlayerView view) {
        PlayerView previous = current == null ? null : current.get();
        // Registering the same view again, or replacing one that is not playing, pauses nothing.
        if (previous != null && previous != view && previous.isPlaying()) {
            previous.pause();
        }
        current = new WeakReference<>(view);
    }
}

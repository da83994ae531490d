/*
 * Runs a ParticleSystem on one shared background HandlerThread every 16 ms or so, and passes
 * finished frames to another thread through three buffers. The frame task fills buffer, then under
 * lock swaps it with spareBuffer and sets hasNewFrame. swapBuffers exchanges readBuffer with
 * spareBuffer only when a new frame exists. The view size travels through volatile fields and is
 * applied at the start of each frame. start2 and stop flip running and post or remove the frame
 * task.
 */
package com.bytedance.adsdk.ugeno.sg.particle;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

final class ParticleUpdater {
    private static final long FRAME_DELAY_MS = 16L;
    private static final float MAX_DELTA_TIME = 1.0f / 30.0f;
    /**
     * Shared by every updater, created on first use and never quit.
     */
    private static HandlerThread handlerThread;
    private static Handler handler;

    private final ParticleSystem particles;

    private ParticleBuffer buffer = new ParticleBuffer();
    private ParticleBuffer spareBuffer = new ParticleBuffer();
    private ParticleBuffer readBuffer = new ParticleBuffer();
    private final Object lock = new Object();
    private boolean hasNewFrame;
    private volatile int viewWidth;
    private volatile int viewHeight;

    private volatile boolean running;
    private long lastFrameTime;

    private static synchronized Handler obtainHandler() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("ugen-particle-physics", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        return handler;
    }

    ParticleUpdater(ParticleConfig config) {
        particles = new ParticleSystem(config);
    }

    void start2() {
        if (running) {
            return;
        }
        running = true;
        // A zero lastFrameTime makes the first frame use a fixed 16 ms step.
        lastFrameTime = 0L;
        obtainHandler().post(frameTask);
    }

    void stop() {
        running = false;
        obtainHandler().removeCallbacks(frameTask);
    }

    /**
     * Fresh empty buffers discard any frame still held.
     */
    void reset() {
        stop();
        synchronized (lock) {
            buffer = new ParticleBuffer();
            spareBuffer = new ParticleBuffer();
            readBuffer = new ParticleBuffer();
        }
    }

    ParticleConfig.ParticleEmitter[] getEmitters() {
        return particles.getEmitters();
    }

    // Hands the latest finished frame to the reader
    ParticleBuffer swapBuffers() {
        synchronized (lock) {
            // With no new frame, the previous readBuffer is returned again, so the reader can
            // redraw the last frame.
            if (!hasNewFrame) {
                return readBuffer;
            }
            hasNewFrame = false;
            ParticleBuffer temp = readBuffer;
            readBuffer = spareBuffer;
            spareBuffer = temp;
            return readBuffer;
        }
    }

    void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    ParticleConfig getConfig() {
        return particles.getConfig();
    }

    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long currentTime = SystemClock.uptimeMillis();
            float dt;
            if (lastFrameTime == 0) {
                dt = FRAME_DELAY_MS / 1000f;
            } else {
                // Example: after a 200 ms stall, dt is capped at about 0.033 s, so the simulation
                // slows down instead of jumping ahead.
                dt = (currentTime - lastFrameTime) / 1000f;
                if (dt > MAX_DELTA_TIME) dt = MAX_DELTA_TIME;
            }
            lastFrameTime = currentTime;
            particles.setSize(viewWidth, viewHeight);
            particles.update(dt);
            // The copy happens outside the lock because only this thread touches buffer; only the
            // reference swap is shared.
            particles.copyTo(buffer);
            synchronized (lock) {
                ParticleBuffer temp = spareBuffer;
                spareBuffer = buffer;
                buffer = temp;
                hasNewFrame = true;
            }
            // running is checked again because stop may have run during this frame, and its
            // removeCallbacks could have come before this post.
            if (running) {
                obtainHandler().postDelayed(this, FRAME_DELAY_MS);
            }
        }
    };
}

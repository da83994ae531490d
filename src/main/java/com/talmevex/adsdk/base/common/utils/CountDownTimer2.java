/*
 * Counts down to a deadline measured on elapsedRealtime, calling onTick about once per interval
 * and onFinish once when time runs out, with support for pause and resume. start sets targetTime
 * and posts the first TICK_MSG; each handled message then either finishes or ticks and reschedules
 * itself. pause drops pending messages and stores the remaining time in millisInFuture, so that
 * resume can hand it back to start. The Handler is built with no looper argument, so it binds to
 * the thread that creates the timer, and callbacks run there.
 */
package com.talmevex.adsdk.base.common.utils;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * An efficient, pausable countdown timer (based on.. but different from {@code CountDownTimer}).
 */
public abstract class CountDownTimer2
{
    /**
     * Callback fired on regular interval.
     *
     * @param timeRemainingMillis The amount of time remaining in milliseconds.
     */
    public abstract void onTick(long timeRemainingMillis);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();

    private long millisInFuture;
    final long interval;

    public CountDownTimer2(long millisInFuture, long countDownInterval) {
        this.interval = countDownInterval;
        this.millisInFuture = millisInFuture;
    }

    public final synchronized void cancel()
    {
        // Setting cancelled makes a message already in flight return early, and removeMessages(1)
        // drops any queued ticks (1 is TICK_MSG).
        cancelled = true;
        handler.removeMessages(1);
    }

    public final synchronized CountDownTimer2 start()
    {
        cancelled = false;
        // A zero or negative duration finishes at once. The finished guard keeps onFinish from
        // firing a second time if start is called again.
        if (millisInFuture <= 0)
        {
            if (!finished) {finished = true; done = true; onFinish();}
            return this;
        }
        targetTime = SystemClock.elapsedRealtime() + millisInFuture;
        handler.sendMessage(handler.obtainMessage(TICK_MSG));
        return this;
    }

    private static final int TICK_MSG = 1;
    boolean cancelled = false;
    long pausedAt, targetTime, lastTickTime;
    /**
     * Whether the timer has finished counting down
     */
    public boolean finished = false;

    private final Handler handler = new Handler()
    {
        @Override
        public final void handleMessage(Message msg)
        {
            synchronized (CountDownTimer2.this)
                {
                    if (cancelled || finished)
                    {
                        return;
                    }

                    final long millisLeft = targetTime - SystemClock.elapsedRealtime();
                    if (millisLeft <= 0)
                    {
                        finished = true;
                        done = true;
                        onFinish();
                    }
                    else
                    {
                        long lastTickDuration = interval;
                        // After a resume, the first delay is shortened by the part of the interval
                        // already used before the pause. Example: interval 1000, last tick at 5000
                        // and pause at 5300 give 1000 - 300 = 700 ms. Clearing pausedAt makes
                        // later ticks use the full interval.
                        if (lastTickTime > 0 && pausedAt > 0)
                        {
                            lastTickDuration = (interval - (pausedAt-lastTickTime));
                            pausedAt = 0;
                        }
                        // If the pause came more than one interval after the last tick, the value
                        // goes negative, and whole intervals are added back. Example: -200 with
                        // interval 1000 becomes 800.
                        while (lastTickDuration < 0)
                            {
                                lastTickDuration += interval;
                            }
                        onTick(millisLeft);
                        lastTickTime = SystemClock.elapsedRealtime();
                        sendMessageDelayed(obtainMessage(CountDownTimer2.TICK_MSG), lastTickDuration);
                    }
                }
        }
    };

    public final void pause()
    {
        if (!finished && !cancelled)
            {
                cancel();
                pausedAt = SystemClock.elapsedRealtime();
                // The time left at the pause becomes the new duration, which start turns back into
                // a targetTime when the timer resumes.
                millisInFuture = targetTime - pausedAt;
            }
    }

    public final boolean isRunning()
    {
        return (!finished && !cancelled);
    }

    /** Set with finished, once the countdown has run out. */
    public boolean done = false;

    /** Continues a paused countdown from where it stopped. */
    public final synchronized void resume()
    {
        if (!finished && cancelled)
            {
                start();
            }
    }

    public final boolean isPaused()
    {
        // A nonzero pausedAt tells a pause apart from a plain cancel. It stays set until the first
        // tick after resume clears it.
        return !finished && cancelled && pausedAt > 0;
    }

    /** Stops the countdown for good. */
    public final synchronized void release()
    {
        cancel();
    }
}

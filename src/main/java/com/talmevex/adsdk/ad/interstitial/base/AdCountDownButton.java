/*
 * Shows a seconds countdown over a close image and decides what a tap does: while the countdown
 * runs, a tap reports the button's screen bounds as a miss, and once complete() has run, a tap
 * closes. start() cancels any earlier timer, resets the flags and creates a CountDownTimer2 that
 * ticks every 1000 ms. When that timer finishes, it calls complete() and then the caller's onDone.
 * The owner may take over the ticks and set the text itself through updateTime(), and pause() and
 * resume() act only while a timer exists and the countdown is unfinished.
 */
package com.talmevex.adsdk.ad.interstitial.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmevex.adsdk.R;
import com.talmevex.adsdk.base.common.utils.CountDownTimer2;
import com.talmevex.adsdk.base.common.utils.DensityUtils;

/**
 * The close button of a full-screen ad: counts the seconds down, then lets the user close.
 */
public class AdCountDownButton extends FrameLayout {

    public interface CloseListener {
        void onCloseClick();

        /** A tap before the close was allowed; the button's bounds on screen. */
        void onCloseMissed(Rect rect);
    }

    private final ImageView closeImage;
    private final TextView countdownText;
    private CloseListener closeListener;
    private boolean showCloseInCountdown;
    private boolean takeoverTickEvent;
    /**
     * Replaced on every start(), and null until the first one.
     */
    public CountDownTimer2 timer;
    public boolean finished;
    public boolean closeEnabled;
    /** The countdown was stopped for good. */
    public boolean stopped;
    /** The countdown reached zero. */
    public boolean countdownDone;

    public AdCountDownButton(Context context) {
        this(context, null);
    }

    public AdCountDownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both children share this square and the center, so the text, added second, is drawn over
        // the image.
        int size = DensityUtils.dpToPx(context, 32);
        closeImage = new ImageView(context);
        closeImage.setImageResource(R.drawable.talmevex_icon_close_white);
        addView(closeImage, new LayoutParams(size, size, Gravity.CENTER));
        countdownText = new TextView(context);
        countdownText.setTextColor(Color.WHITE);
        countdownText.setGravity(Gravity.CENTER);
        addView(countdownText, new LayoutParams(size, size, Gravity.CENTER));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, taps do nothing in either state.
                if (closeListener == null) {
                    return;
                }
                if (closeEnabled) {
                    closeListener.onCloseClick();
                } else {
                    // The miss reports on-screen bounds: at (900, 50) with a 96 px square, this
                    // gives Rect(900, 50, 996, 146).
                    int[] location = new int[2];
                    getLocationOnScreen(location);
                    closeListener.onCloseMissed(new Rect(location[0], location[1],
                            location[0] + getWidth(), location[1] + getHeight()));
                }
            }
        });
    }

    public void setOnCloseListener(CloseListener listener) {
        this.closeListener = listener;
    }

    public void setCloseImageResource(int resId) {
        closeImage.setImageResource(resId);
    }

    public void setCloseImagePadding(int padding) {
        closeImage.setPadding(padding, padding, padding, padding);
    }

    public void setCloseImageTranslationX(float translationX) {
        closeImage.setTranslationX(translationX);
    }

    public void setShowCloseButtonInCountdown(boolean show) {
        this.showCloseInCountdown = show;
    }

    /** When set, the owner drives the countdown text itself. */
    public void setTakeoverTickEvent(boolean takeover) {
        this.takeoverTickEvent = takeover;
    }

    /** Counts seconds down, then allows closing and runs onDone. */
    public void start(int seconds, final Runnable onDone) {
        // Cancelling first keeps an earlier timer from ticking into this countdown or reaching its
        // own onFinish, which would call complete() early.
        if (timer != null) {
            timer.cancel();
        }
        finished = false;
        closeEnabled = false;
        // The close image's visibility during the countdown comes from the flag set beforehand, so
        // setShowCloseButtonInCountdown must be called before start.
        closeImage.setVisibility(showCloseInCountdown ? VISIBLE : GONE);
        // Fills the text at once with the full seconds rather than leaving it empty until the
        // first tick.
        updateTime(seconds * 1000L);
        timer = new CountDownTimer2(seconds * 1000L, 1000L) {
            @Override
            public void onTick(long timeRemainingMillis) {
                // In takeover mode the ticks still run and still lead to onFinish; only the text
                // is left to the owner.
                if (!takeoverTickEvent) {
                    updateTime(timeRemainingMillis);
                }
            }

            @Override
            public void onFinish() {
                complete();
                if (onDone != null) {
                    onDone.run();
                }
            }
        };
        timer.start();
    }

    public void updateTime(long remainingMillis) {
        countdownText.setVisibility(VISIBLE);
        // Rounds up to whole seconds so the last partial second still shows 1: 1500 ms gives 2,
        // 1000 gives 1, 1 gives 1 and 0 gives 0.
        countdownText.setText(String.valueOf((remainingMillis + 999) / 1000));
    }

    /** The countdown is over: the close image shows and taps close. */
    public void complete() {
        // onDone runs only from the timer's onFinish, so calling this directly closes the
        // countdown without running it.
        finished = true;
        countdownDone = true;
        stopped = true;
        if (timer != null) {
            timer.cancel();
        }
        closeEnabled = true;
        countdownText.setVisibility(GONE);
        closeImage.setVisibility(VISIBLE);
    }

    /** A countdown of seconds with the close image shown beside it. */
    public void showCountdown(int seconds, Runnable onDone) {
        // Sets the flag before start() reads it, so the close image shows throughout the
        // countdown.
        setShowCloseButtonInCountdown(true);
        start(seconds, onDone);
    }

    /** A countdown whose time comes from the owner (takeover), starting at the given seconds. */
    public void showTakeover(int seconds, Runnable onDone) {
        // The text starts at the given seconds and then changes only when the owner calls
        // updateTime().
        setTakeoverTickEvent(true);
        start(seconds, onDone);
    }

    public void pauseCountdown() {
        pause();
    }

    public void resumeCountdown() {
        resume();
    }

    public void pause() {
        // After complete(), finished is true, so pausing or resuming does nothing.
        if (timer != null && !finished) {
            timer.pause();
        }
    }

    public void resume() {
        if (timer != null && !finished) {
            timer.start();
        }
    }
}

/*
 * Counts down in one-second ticks, showing the remaining seconds in a text view with a brief
 * horizontal pulse. At the end it hides the text, shows the icon view and clears the owner's
 * countdownTimer reference.
 */
package com.velvovik.internal.content.nativead;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class NativeAdCountdownTimer extends CountDownTimer {
    public final TextView countdownText;
    public final ImageView iconView;
    public final AdDialogBase owner;

    public NativeAdCountdownTimer(TextView countdownText,
                                  ImageView iconView,
                                  AdDialogBase owner,
                                  long delayMillis) {
        super(delayMillis, 1000);
        this.countdownText = countdownText;
        this.iconView = iconView;
        this.owner = owner;
    }

    @Override
    public final void onFinish() {
        countdownText.setVisibility(View.GONE);
        iconView.setVisibility(View.VISIBLE);
        owner.countdownTimer = null;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // Adds one so that no tick shows 0: with 2500 ms left, 2500/1000 is 2 and the text reads
        // 3, and with 999 ms left it reads 1.
        int sec = (int) (millisUntilFinished / 1000) + 1;
        countdownText.setText(String.valueOf(sec));

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(countdownText, "scaleX", 1f, 1.5f, 1f));
        animatorSet.setDuration(300);
        animatorSet.start();
    }
}

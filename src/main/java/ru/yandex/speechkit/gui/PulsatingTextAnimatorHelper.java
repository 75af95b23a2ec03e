package ru.yandex.speechkit.gui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

/**
 * Makes a text pulse, fading it down and up again, while the result is awaited.
 */
class PulsatingTextAnimatorHelper {
    private static final long PULSE_DURATION_MS = 600L;
    private static final float MIN_ALPHA = 0.4f;

    @NonNull
    private final TextView textView;

    @Nullable
    private ObjectAnimator animator;

    PulsatingTextAnimatorHelper(@NonNull TextView textView) {
        this.textView = textView;
    }

    /**
     * Recording may be reported done twice, so a second start keeps the running pulse.
     */
    void startAnimator() {
        if (animator != null) {
            return;
        }
        // The alpha goes from 1 down to 0.4 in 600 ms and back again, repeating, so one full pulse
        // takes 1.2 s.
        animator = ObjectAnimator.ofFloat(textView, View.ALPHA, 1f, MIN_ALPHA);
        animator.setDuration(PULSE_DURATION_MS);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }

    void stopAnimator() {
        if (animator != null) {
            // A cancel can leave the alpha part-way, so it is reset to 1 below. Calling this when
            // no pulse was started is harmless.
            animator.cancel();
            // Cleared so that a later start begins a fresh pulse.
            animator = null;
        }
        textView.setAlpha(1f);
    }
}

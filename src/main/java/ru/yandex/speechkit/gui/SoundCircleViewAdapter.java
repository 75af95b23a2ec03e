package ru.yandex.speechkit.gui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Drives the speak screen's circle: its radius follows the sound level, and it fades away when
 * recording is done.
 */
class SoundCircleViewAdapter {

    interface FadeAwayCallback {
        void onFadeAwayEnd();
    }

    private static final long FADE_AWAY_DURATION_MS = 300L;

    @NonNull
    private final CircleView circleView;

    @Nullable
    private ValueAnimator fadeAwayAnimator;

    @Nullable
    private FadeAwayCallback fadeAwayCallback;

    SoundCircleViewAdapter(@NonNull CircleView circleView) {
        this.circleView = circleView;
    }

    void setHeight(int height) {
        // Sets the view's height in layout params. The radius range in setSoundLevel depends on
        // this height once layout has run.
        circleView.getLayoutParams().height = height;
        circleView.requestLayout();
    }

    void setVisibility(int visibility) {
        circleView.setVisibility(visibility);
    }

    /**
     * A level from 0 to 1 sets the radius from a third of the view's height up to all of it, for
     * example 0.5 on a 300 px view gives 200.
     */
    void setSoundLevel(float level) {
        // Before layout the height is 0, so the radius is 0 whatever the level.
        final float maxRadius = circleView.getHeight();
        final float minRadius = maxRadius / 3;
        // The level is not clamped; above 1 the radius grows beyond the view's height, and below 0
        // it shrinks under a third of it.
        circleView.setRadius(minRadius + (maxRadius - minRadius) * level);
    }

    /**
     * The fade runs once per view. A later call only replaces the callback, so the end is reported
     * once, to the latest callback given before it.
     */
    void fadeAway(@NonNull FadeAwayCallback callback) {
        // The callback is replaced before the early return, so a second call moves the end report
        // to its own callback.
        fadeAwayCallback = callback;
        if (fadeAwayAnimator != null) {
            return;
        }
        // The fade starts from the current alpha, so a circle that is already partly faded does
        // not jump back to full.
        fadeAwayAnimator = ValueAnimator.ofFloat(circleView.getAlpha(), 0f);
        fadeAwayAnimator.setDuration(FADE_AWAY_DURATION_MS);
        fadeAwayAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                circleView.setAlpha((float) animation.getAnimatedValue());
            }
        });
        fadeAwayAnimator.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (fadeAwayCallback != null) {
                    fadeAwayCallback.onFadeAwayEnd();
                }
            }
        });
        fadeAwayAnimator.start();
    }
}

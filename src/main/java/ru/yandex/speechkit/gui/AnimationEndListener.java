package ru.yandex.speechkit.gui;

import android.animation.Animator;

/**
 * Animator listener for callers that only need the end of an animation; a cancelled animation
 * ends too.
 */
abstract class AnimationEndListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {
    }

    /**
     * Left empty because an Animator calls onAnimationEnd after a cancel as well.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}

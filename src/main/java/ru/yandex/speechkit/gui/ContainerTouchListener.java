/*
 * Drags a bottom panel up and down by translating its content container with the finger. On
 * release it either animates the panel back to its full default height or asks the activity to
 * cancel. Each touch goes through onTouch, which hands moves to onTouchMove and releases or
 * cancels to onTouchUp. Those two methods share per-gesture state in fields that the subclass also
 * reads and writes. A gesture detector runs first, so a single tap becomes a view click instead of
 * a drag.
 */
package ru.yandex.speechkit.gui;

import android.animation.ValueAnimator;
import android.support.annotation.NonNull;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

class ContainerTouchListener implements View.OnTouchListener {
    /**
     * Pixels below the default height within which a released panel still snaps open instead of
     * cancelling.
     */
    static final int STICK_THRESHOLD_SIZE = 50;
    /**
     * Duration in milliseconds for a full-length snap; shorter distances get proportionally
     * shorter animations.
     */
    static final int EXPAND_ANIMATION_DURATION = 150;
    final int displayHeight;
    final int defaultContentHeight;
    @NonNull
    final ViewGroup contentContainer;
    @NonNull
    GestureDetector gestureDetector;
    /**
     * Visible height as of the last move, never above defaultContentHeight during a drag;
     * onTouchUp resets it from the layout params.
     */
    int prevHeight;
    /**
     * Raw screen y of the previous event, or -1 after a release, which tells the next move to take
     * its own y as the start.
     */
    protected float y;
    boolean isMoveUp;
    boolean isMyEvent;
    @NonNull
    private final RecognizerActivity activity;

    static ContainerTouchListener newListener(@NonNull RecognizerActivity activity,
                                              @NonNull ViewGroup contentContainer, int displayHeight, int defaultContentHeight) {
        return new ContainerTouchListener(activity, contentContainer, displayHeight, defaultContentHeight);
    }

    ContainerTouchListener(@NonNull RecognizerActivity activity, @NonNull ViewGroup contentContainer, int displayHeight, int defaultContentHeight) {
        this.activity = activity;
        this.contentContainer = contentContainer;
        this.displayHeight = displayHeight;
        this.defaultContentHeight = defaultContentHeight;

        // The first drag is measured from the container's layout height.
        prevHeight = contentContainer.getLayoutParams().height;
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes onTouch treat a completed tap as a click and skip the drag
                // logic.
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(@NonNull View v, @NonNull MotionEvent event) {
        // A completed single tap is consumed here as a click, so it neither moves, snaps nor
        // cancels the panel.
        if (gestureDetector.onTouchEvent(event)) {
            v.performClick();
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMyEvent = true;
                y = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored until a DOWN has been seen by this listener; UP or CANCEL
                // clears the flag again.
                if (!isMyEvent) {
                    return false;
                }
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isMyEvent = false;
                onTouchUp();
                break;
        }
        return true;
    }

    private void onTouchMove(@NonNull MotionEvent event) {
        // The first move after a release starts from its own position, so its difference is zero.
        if (y == -1) {
            y = event.getRawY();
        }
        // Positive when the finger moves up: going from y 800 to 770 gives 30, so a prevHeight of
        // 400 becomes 430.
        float difference = y - event.getRawY();
        isMoveUp = difference > 0;
        y = event.getRawY();
        int height = prevHeight + (int) difference;
        // A drag can't raise the panel above its default height, but it can shrink the panel
        // without limit.
        if (height > defaultContentHeight) {
            height = defaultContentHeight;
        }
        prevHeight = height;
        // The panel is anchored at the bottom, so translation is screen height minus visible
        // height: 1920 - 430 = 1490.
        contentContainer.setTranslationY(displayHeight - height);
    }

    private void onTouchUp() {
        y = -1;
        // Snaps open if the last move went up or the panel is within the threshold of full height;
        // with a default of 600, any height from 550 up snaps open even after a downward move.
        if (isMoveUp || prevHeight >= defaultContentHeight - STICK_THRESHOLD_SIZE) {
            float translation = contentContainer.getTranslationY();
            final float newTranslation = displayHeight - defaultContentHeight;
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(translation, newTranslation);
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            // Duration scales with distance as a fraction of the display height: 300 pixels on a
            // 1500-pixel display gives 0.2 × 150 = 30 ms.
            long duration = (long) ((Math.abs(translation - newTranslation) / displayHeight)
                    * EXPAND_ANIMATION_DURATION);
            valueAnimator.setDuration(duration);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    contentContainer.setTranslationY(value);
                }
            });
            valueAnimator.start();
        } else {
            // A panel released after a downward move, below the threshold, is dismissed through
            // the activity.
            if (prevHeight < defaultContentHeight - STICK_THRESHOLD_SIZE) {
                activity.onCancel();
            }
        }
        // Only translation changed during the drag, so height tracking returns to the layout
        // height.
        prevHeight = contentContainer.getLayoutParams().height;
    }
}

/*
 * Extends the panel drag so that dragging above the default height grows the container's layout
 * height up to the full display height. Drags below the default height are handed back to the base
 * class. onTouchMove resizes the shared layout params directly. onTouchUp picks one of four snap
 * targets, either full screen or the default height, and animateExpanding animates toward it. When
 * the touched view is a ListView that is fullscreen and scrolling up or not at its top, the touch
 * is left to the list. isFullScreen, isScrollUp and prevHeight are set in animation end callbacks,
 * so they lag until a snap finishes.
 */
package ru.yandex.speechkit.gui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.support.annotation.NonNull;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

class ExpandTouchListener extends ContainerTouchListener {
    @NonNull
    private final AbsListView absListView;
    /**
     * The container's own layout params object; heights written here take effect after
     * setLayoutParams or requestLayout.
     */
    @NonNull
    private FrameLayout.LayoutParams params;
    /**
     * Set by the detector's onScroll; true when the last scroll step moved the finger up.
     */
    private boolean isScrollUp;
    /**
     * True once the panel fills the display height, after a drag or a snap.
     */
    private boolean isFullScreen;

    public static ExpandTouchListener newListener(@NonNull RecognizerActivity activityContext, @NonNull AbsListView absListView,
                                                  @NonNull ViewGroup contentContainer, int displayHeight, int height) {
        return new ExpandTouchListener(activityContext, absListView, contentContainer, displayHeight, height);
    }

    private ExpandTouchListener(@NonNull RecognizerActivity activity, @NonNull AbsListView absListView,
                                @NonNull ViewGroup contentContainer, int displayHeight, int height) {
        super(activity, contentContainer, displayHeight, height);
        this.absListView = absListView;

        params = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();

        // Replaces the base detector so that scroll direction is recorded; onScroll returns false
        // so scrolls are never consumed.
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                isScrollUp = distanceY > 0;
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(@NonNull View view, @NonNull MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            // Unlike the base class, a tap is not turned into a click; returning false leaves the
            // tap to the view itself.
            return false;
        }

        final boolean isList = view instanceof ListView;
        // A fullscreen list that is scrolling up, or not at its top, keeps the touch for its own
        // scrolling instead of moving the panel.
        if (isScrollUp || !isListAtTop()) {
            if (isList && isFullScreen) {
                return false;
            }
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMyEvent = true;
                y = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isMyEvent) {
                    return false;
                }

                // At exactly full height, one pixel is removed so that the following moves are
                // handled as a resize; this move itself is passed on.
                if (params.height == displayHeight) {
                    //fix scroll out of fullscreen
                    params.height -= 1;
                    contentContainer.setLayoutParams(params);
                    contentContainer.setTranslationY(displayHeight - params.height);
                    return false;
                }
                return onTouchMove(view, event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isMyEvent = false;
                return onTouchUp(view, event);
        }
        return true;
    }

    private boolean onTouchMove(@NonNull View view, @NonNull MotionEvent event) {
        if (y == -1) {
            y = event.getRawY();
        }
        float difference = y - event.getRawY();
        // With prevHeight at a default of 600 and an upward difference of 40, the new height is
        // 640, at least the default, so the layout grows.
        final int newHeight = prevHeight + (int) difference;

        // Below the default height, the base onTouch handles this same event and translates the
        // panel without changing its layout height.
        if (newHeight < defaultContentHeight) {
            //pass to normal listener to handle panel moving
            isFullScreen = false;
            return super.onTouch(view, event);
        } else {
            isMoveUp = difference > 0;
            y = event.getRawY();
            // Capped at the display height: 1950 on a 1920 display becomes 1920.
            final int height = newHeight > displayHeight ? displayHeight : newHeight;
            params.height = height;
            prevHeight = height;
            contentContainer.setLayoutParams(params);
            contentContainer.setTranslationY(displayHeight - height);

            isFullScreen = prevHeight == displayHeight;
            return true;
        }
    }

    private boolean onTouchUp(@NonNull View view, @NonNull MotionEvent event) {
        // The height never left the default, so the base class's snap-or-cancel handles the
        // release.
        if (params.height == defaultContentHeight) {
            //force normal behaviour if no move to expand happened
            return super.onTouch(view, event);
        }

        y = -1;
        // A downward release within the threshold below full screen snaps back: 1900 on a 1920
        // display with a threshold of 50 returns to 1920.
        if (!isMoveUp && params.height < displayHeight && params.height > displayHeight - STICK_THRESHOLD_SIZE) {
            //close to full screen, so snap back to it
            animateExpanding(displayHeight, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                    prevHeight = params.height;
                    isFullScreen = true;
                    isScrollUp = false;
                }
            });
        } else if (isMoveUp && params.height > defaultContentHeight + STICK_THRESHOLD_SIZE) {
            //dragged up past the threshold, so expand to fit screen's height
            animateExpanding(displayHeight, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                    prevHeight = params.height;
                    isFullScreen = true;
                    isScrollUp = false;
                }
            });
        } else if (isMoveUp && params.height <= defaultContentHeight + STICK_THRESHOLD_SIZE) {
            //dragged up only slightly, so panel should move back to the default height
            animateExpanding(defaultContentHeight, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    prevHeight = params.height;
                    isScrollUp = false;
                }
            });
        } else if (!isMoveUp && params.height > defaultContentHeight) {
            // Any other downward release above the default height shrinks the panel back to the
            // default.
            animateExpanding(defaultContentHeight, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    prevHeight = params.height;
                    isScrollUp = false;
                }
            });

        }
        return true;
    }

    private void animateExpanding(int endHeight, @NonNull AnimationEndListener listener) {
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(contentContainer.getLayoutParams().height, endHeight);
        valueAnimator.setDuration(EXPAND_ANIMATION_DURATION);

        float translation = contentContainer.getTranslationY();
        final float newTranslation = displayHeight - endHeight;
        final float expandableRange = displayHeight - defaultContentHeight;
        // Duration scales with distance over the expandable range: 660 pixels of a 1320-pixel
        // range gives 0.5 × 150 = 75 ms.
        long duration = (long) ((Math.abs(translation - newTranslation) / expandableRange) * EXPAND_ANIMATION_DURATION);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                params.height = value;
                // The height changes through the shared params object, so requestLayout is enough;
                // the translation keeps the bottom edge pinned.
                contentContainer.requestLayout();
                contentContainer.setTranslationY(displayHeight - value);
            }
        });
        // The end listener updates the tracking state only after the animation completes.
        valueAnimator.addListener(listener);
        valueAnimator.start();
    }

    private boolean isListAtTop() {
        // Counts as at the top when the list is empty, or when its first visible child's top
        // equals the top padding.
        return absListView.getChildCount() == 0
                || absListView.getChildAt(0).getTop() == absListView.getPaddingTop();
    }
}

/*
 * Replaces TextView's drawing with a loop over the letters: each character is drawn at its own x,
 * stepped along from a centred start, and shifted up or down by a sine of a shared phase. A
 * repeating ValueAnimator moves that phase from 0 to 2π once per WAVE_PERIOD_MS and invalidates
 * the view. The first draw starts the animator lazily. The animator is dropped on detach or once
 * the view is no longer shown, and a later draw restarts it, while after stop() the plain TextView
 * drawing is used and nothing restarts it.
 */
package ru.yandex.speechkit.gui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import ru.yandex.speechkit.R;

/**
 * Draws its text centred, with the letters riding a wave while it is shown, until stop is called.
 */
class WaveTextView extends TextView {
    private static final long WAVE_PERIOD_MS = 1200L;
    /**
     * Each letter lags the one before it by 0.6 radians, so about ten letters span one full wave
     * (2π / 0.6 ≈ 10.5).
     */
    private static final float LETTER_PHASE_STEP = 0.6f;

    private final float waveHeight;
    private float phase;
    private boolean stopped;

    @Nullable
    private ValueAnimator waveAnimator;

    public WaveTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        waveHeight = getResources().getDimension(R.dimen.ysk_text_wave_height);
    }

    /**
     * Ends the wave for good; the text is drawn still from then on.
     */
    public void stop() {
        stopped = true;
        if (waveAnimator != null) {
            waveAnimator.cancel();
            waveAnimator = null;
        }
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (stopped) {
            super.onDraw(canvas);
            return;
        }
        // Drawing means the view is shown, so the wave starts here and stops once it is hidden.
        if (waveAnimator == null) {
            startWave();
        }
        final CharSequence text = getText();
        final TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        // Centres the whole string; for example, a 300 px wide view with 200 px of text starts x
        // at 50.
        float x = (getWidth() - paint.measureText(text, 0, text.length())) / 2f;
        final float baseline = getBaseline();
        for (int i = 0; i < text.length(); i++) {
            // The offset ranges from -waveHeight to +waveHeight. At phase 0, letter 0 sits on the
            // baseline and letter 1 is at sin(-0.6) ≈ -0.56 of waveHeight, which is drawn above
            // it.
            final float offset = waveHeight * (float) Math.sin(phase - i * LETTER_PHASE_STEP);
            canvas.drawText(text, i, i + 1, x, baseline + offset, paint);
            x += paint.measureText(text, i, i + 1);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (waveAnimator != null) {
            waveAnimator.cancel();
            waveAnimator = null;
        }
    }

    private void startWave() {
        waveAnimator = ValueAnimator.ofFloat(0f, (float) (2 * Math.PI));
        waveAnimator.setDuration(WAVE_PERIOD_MS);
        // Linear timing keeps the wave moving at a constant speed, with no slowdown where each
        // repeat starts again from 0.
        waveAnimator.setInterpolator(new LinearInterpolator());
        waveAnimator.setRepeatCount(ValueAnimator.INFINITE);
        waveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                if (isShown()) {
                    phase = (float) animation.getAnimatedValue();
                    invalidate();
                } else {
                    animation.cancel();
                    // Clearing the field lets the next onDraw start a new animator when the view
                    // is shown again.
                    waveAnimator = null;
                }
            }
        });
        waveAnimator.start();
    }
}

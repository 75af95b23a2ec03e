package ru.yandex.speechkit.gui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Shrinks its text, from the maximum size down to the minimum, until the text fits the view's
 * height. Sizes are in pixels.
 */
class AutoResizeTextView extends TextView {

    interface OnTextResizeListener {
        void onTextResize(TextView textView, float oldSize, float newSize);
    }

    private float maxTextSize;
    private float minTextSize;
    private boolean needsResize;

    @Nullable
    private OnTextResizeListener resizeListener;

    public AutoResizeTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The minimum starts equal to the maximum, so nothing shrinks until setMinTextSize is
        // called.
        maxTextSize = getTextSize();
        minTextSize = maxTextSize;
    }

    public void setMaxTextSize(final float maxTextSize) {
        this.maxTextSize = maxTextSize;
        // Only marks the view. The fitting happens at the next layout or text change.
        needsResize = true;
    }

    public void setMinTextSize(final float minTextSize) {
        this.minTextSize = minTextSize;
        needsResize = true;
    }

    public void setOnResizeListener(@Nullable final OnTextResizeListener resizeListener) {
        this.resizeListener = resizeListener;
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // A view of fixed size is not laid out again for new text, so the text is fitted here.
        needsResize = true;
        resizeText();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The new size is fitted at the next onLayout.
        needsResize = true;
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        resizeText();
    }

    /**
     * Steps down a pixel at a time from the maximum size; the minimum is kept even if the text
     * still does not fit. Does nothing before the view has a size.
     */
    private void resizeText() {
        final int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        final int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (!needsResize || width <= 0 || height <= 0) {
            return;
        }
        // Cleared before setTextSize. Its relayout calls resizeText again, and that call then
        // returns at once instead of looping.
        needsResize = false;

        final CharSequence text = getText();
        // A copy, so measuring at trial sizes leaves the view's own paint alone.
        final TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        while (size > minTextSize && measureHeight(text, paint, size, width) > height) {
            // With a maximum of 40 and a minimum of 12.5 the sizes tried are 40, 39, … 13, 12.5.
            size = Math.max(size - 1f, minTextSize);
        }

        final float oldSize = getTextSize();
        // The listener hears only of real changes.
        if (size != oldSize) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            if (resizeListener != null) {
                resizeListener.onTextResize(this, oldSize, size);
            }
        }
    }

    private int measureHeight(final CharSequence text, final TextPaint paint, final float size, final int width) {
        paint.setTextSize(size);
        // Measured with the view's own line spacing, so the result matches how the text is drawn.
        return new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true).getHeight();
    }
}

/*
 * Draws a filled circle in the dialog's yellow colour, centred horizontally on the view's bottom
 * edge, so only its upper half shows. setRadius sets the size and redraws.
 */
package ru.yandex.speechkit.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import ru.yandex.speechkit.R;

@SuppressLint("Instantiatable")
class CircleView extends View{

    private float radius;

    @NonNull
    private final Paint paint = new Paint();

    public CircleView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.ysk_recognizer_dialog_yellow));
    }

    public void setRadius(final float radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // A zero radius becomes a third of the height on draw, for example 100 for a 300px view.
        // Integer division drops the remainder, so 301px also gives 100.
        if (radius == 0f) {
            radius = getHeight() / 3;
        }
        final int centerX = getWidth() / 2;
        final int centerY = getHeight();
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    public float getRadius() {
        return radius;
    }
}

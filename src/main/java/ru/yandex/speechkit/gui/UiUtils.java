package ru.yandex.speechkit.gui;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.yandex.speechkit.R;

/**
 * Sizes of the dialog's panel. The dialog's window spans the display (its status bar is
 * translucent), so the display height is the height the panel moves within.
 */
final class UiUtils {
    private UiUtils() {
        throw new UnsupportedOperationException();
    }

    static int getDisplayHeight(@NonNull Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The open panel takes half of the display on a phone and a third on a tablet, for example 960
     * or 640 px of 1920.
     */
    static int getOpenContentContainerHeight(@NonNull Context context) {
        final int displayHeight = getDisplayHeight(context);
        // Integer division rounds down, for example 1000 / 3 = 333 px.
        return context.getResources().getBoolean(R.bool.ysk_is_tablet) ? displayHeight / 3 : displayHeight / 2;
    }

    /**
     * The circle takes the third of the panel below the partial result's two thirds.
     */
    static int getCircleViewHeight(int contentHeight) {
        // Rounds down as well: a 960 px panel gives a 320 px circle.
        return contentHeight / 3;
    }
}

package ru.yandex.speechkit.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import ru.yandex.speechkit.R;
import ru.yandex.speechkit.RecognitionHypothesis;

final class HypothesesUtils {
    private HypothesesUtils() {
        // Throws even when called through reflection, so the class is never instantiated.
        throw new UnsupportedOperationException();
    }

    /**
     * True when a hypothesis is wider than a row of the hypotheses list, which shows each on one
     * line; the dialog then returns the best hypothesis instead of offering the choice.
     */
    static boolean hypothesesTooLong(@NonNull Context context, @NonNull RecognitionHypothesis[] hypotheses) {
        final Resources resources = context.getResources();
        final Paint paint = new Paint();
        paint.setTextSize(resources.getDimension(R.dimen.ysk_small_text_size));
        // The row is the display width less the side padding on both sides, for example 1080 - 2 *
        // 48 = 984 px.
        final int rowWidth = resources.getDisplayMetrics().widthPixels
                             - 2 * resources.getDimensionPixelSize(R.dimen.ysk_small_text_side_padding);
        for (final RecognitionHypothesis hypothesis : hypotheses) {
            // Only the normalized text is measured, as one line. An empty array gives false.
            if (paint.measureText(hypothesis.getNormalized()) > rowWidth) {
                return true;
            }
        }
        return false;
    }
}

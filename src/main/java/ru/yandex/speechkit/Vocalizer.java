package ru.yandex.speechkit;

import android.support.annotation.NonNull;

/**
 * Synthesizes speech from text and plays it.
 */
public interface Vocalizer {
    void prepare();

    /**
     * The example calls prepare once before the first synthesize.
     */
    void synthesize(@NonNull String text, @NonNull TextSynthesizingMode mode);

    void cancel();

    void play();

    void destroy();
}

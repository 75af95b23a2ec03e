package ru.yandex.speechkit;

import android.support.annotation.NonNull;

/**
 * Callback interface for {@link PhraseSpotter}
 */
public interface PhraseSpotterListener {
    /**
     * Called when PhraseSpotter has been started
     *
     * @param phraseSpotter phraseSpotter instance
     */
    void onPhraseSpotterStarted(@NonNull PhraseSpotter phraseSpotter);

    /**
     * Called when a particular phrase was found in audio stream
     *
     * @param phraseSpotter phraseSpotter instance
     * @param phrase        phrase which was recognized
     * @param confidence    confidence of the result
     */
    void onPhraseSpotted(@NonNull PhraseSpotter phraseSpotter, @NonNull String phrase, int confidence);

    /**
     * Called when an error occurs
     *
     * @param phraseSpotter phraseSpotter instance
     * @param error         error description
     */
    void onPhraseSpotterError(@NonNull PhraseSpotter phraseSpotter, @NonNull Error error);
}

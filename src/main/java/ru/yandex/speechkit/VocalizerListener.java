package ru.yandex.speechkit;

import android.support.annotation.NonNull;

/**
 * Callback interface for {@link Vocalizer}
 */
public interface VocalizerListener {
    /**
     * Called when the text has been synthesized
     */
    void onSynthesisDone(@NonNull Vocalizer vocalizer);

    /**
     * Called when the synthesized speech starts to play
     */
    void onPlayingBegin(@NonNull Vocalizer vocalizer);

    /**
     * Called when the synthesized speech has been played
     */
    void onPlayingDone(@NonNull Vocalizer vocalizer);

    /**
     * Called when an error occurs
     */
    void onVocalizerError(@NonNull Vocalizer vocalizer, @NonNull Error error);
}

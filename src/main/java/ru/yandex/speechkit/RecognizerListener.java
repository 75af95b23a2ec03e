package ru.yandex.speechkit;

import android.support.annotation.NonNull;

/**
 * Callback interface for {@link Recognizer}.
 */
public interface RecognizerListener {
    /**
     * Invoked when voice recording is started.
     */
    void onRecordingBegin(@NonNull Recognizer recognizer);

    /**
     * Invoked when voice recording is finished.
     */
    void onRecordingDone(@NonNull Recognizer recognizer);

    /**
     * Invoked after receiving recognition results.
     *
     * @param recognizer recognizer instance
     * @param results    recognition results
     * @param isFinal    indicates whether the result is final
     */
    void onPartialResults(@NonNull Recognizer recognizer, @NonNull Recognition results,
                          boolean isFinal);

    /**
     * Invoked when an error has occurred.
     */
    void onRecognizerError(@NonNull Recognizer recognizer, @NonNull Error error);

    /**
     * Invoked when the whole recognition process is finished.
     */
    void onRecognitionDone(@NonNull Recognizer recognizer);

    /**
     * Invoked when a power value of speech has changed.
     */
    void onPowerUpdated(@NonNull Recognizer recognizer, float power);

    /**
     * Invoked when voice is detected in recorded data.
     */
    void onSpeechDetected(@NonNull Recognizer recognizer);

    /**
     * Invoked when the end of speech is detected.
     */
    void onSpeechEnds(@NonNull Recognizer recognizer);

    /**
     * Invoked when a music has been found in recorded data
     *
     * @param recognizer recognizer instance
     * @param track      the music track found in recorded data
     */
    void onMusicResults(@NonNull Recognizer recognizer, @NonNull Track track);
}

package ru.yandex.speechkit;

import android.support.annotation.NonNull;

import java.nio.ByteBuffer;

/**
 * Receives the state changes and the data of an {@link AudioSource}.
 */
public interface AudioSourceListener {
    void onAudioSourceStarted(@NonNull AudioSource audioSource);

    void onAudioSourceStopped(@NonNull AudioSource audioSource);

    void onAudioSourceError(@NonNull AudioSource audioSource, @NonNull Error error);

    /**
     * BaseAudioSource logs an exception thrown here and still delivers the data to the other
     * listeners.
     */
    void onAudioSourceData(@NonNull AudioSource audioSource, @NonNull ByteBuffer data) throws Exception;
}

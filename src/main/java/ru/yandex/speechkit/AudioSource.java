package ru.yandex.speechkit;

import android.support.annotation.NonNull;

/**
 * A source of audio data that listeners subscribe to.
 */
public interface AudioSource {
    @NonNull
    SoundInfo getSoundInfo();

    /**
     * How long one captured buffer lasts, in milliseconds.
     */
    int getBufferCaptureTimeout();

    /**
     * The sources shown ignore a second subscribe of the same listener.
     */
    void subscribe(@NonNull AudioSourceListener listener);

    void unsubscribe(@NonNull AudioSourceListener listener);

    void stop();
}

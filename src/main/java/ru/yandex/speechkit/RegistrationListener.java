package ru.yandex.speechkit;

import android.support.annotation.NonNull;

/**
 * Callback interface for a voice registration.
 */
public interface RegistrationListener {
    /**
     * Invoked when the registration recording is started
     */
    void onRegistrationStartRecording(@NonNull VoiceRequest voiceRequest);

    /**
     * Invoked when the registration recording is stopped
     */
    void onRegistrationStopRecording(@NonNull VoiceRequest voiceRequest);

    /**
     * Invoked when the whole process is completed
     */
    void onRegistrationDone(@NonNull VoiceRequest voiceRequest);

    /**
     * Invoked in case of an error
     */
    void onRegistrationError(@NonNull VoiceRequest voiceRequest, @NonNull Error error);
}

package ru.yandex.speechkit;

import android.support.annotation.NonNull;

/**
 * Callbacks for one speaker identification. Each call carries the request it belongs to, so a
 * listener shared by several requests can tell them apart.
 */
public interface IdentificationListener {
    /**
     * Called for an identification start recording.
     *
     * @param request Identification request in which callback will be called.
     */
    void onIdentificationStartRecording(@NonNull VoiceRequest request);

    /**
     * Called for an identification stop recording.
     *
     * @param request Identification request in which callback will be called.
     */
    void onIdentificationStopRecording(@NonNull VoiceRequest request);

    /**
     * Called when an error occurs during the identification.
     *
     * @param request Identification request in which callback will be called.
     * @param error   Information about the error.
     */
    void onIdentificationError(@NonNull VoiceRequest request, @NonNull Error error);

    /**
     * Called when identification speaker is done.
     *
     * @param request    Identification request in which callback will be called.
     * @param speakerId Identified speaker id.
     */
    void onIdentificationDone(@NonNull VoiceRequest request, @NonNull String speakerId);
}

package ru.yandex.speechkit;

/**
 * A biometry request that records the voice until stopRecording, and must be destroyed after use.
 */
public interface VoiceRequest extends Request {
    /**
     * Ends the recording; destroy is still needed afterwards.
     */
    void stopRecording();

    void destroy();
}

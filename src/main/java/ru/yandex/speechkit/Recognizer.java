package ru.yandex.speechkit;

import android.support.annotation.RequiresPermission;

/**
 * Interface for a speech recognizer.
 */
public interface Recognizer {
    /**
     * Prepares recognizer for recognition.
     */
    void prepare();

    /**
     * Start the recognition of utterance.<br/>
     * <br/>
     * Call {@link #stopRecording()} to stop recoding explicitly.<br/>
     * <br/>
     * Call {@link #cancel()} to cancel the recognition.<br/>
     * <br/>
     * Call {@link ru.yandex.speechkit.Recognizer#destroy()} to destroy the recognizer.
     * See {@link RecognizerListener} for callbacks.
     */
    @RequiresPermission("android.permission.RECORD_AUDIO")
    void startRecording();

    /**
     * Stop recoding.
     */
    void stopRecording();

    /**
     * Cancel the recognizer.
     */
    void cancel();

    /**
     * Destroy the recognizer and its internal resources.
     */
    void destroy();

}

package ru.yandex.speechkit;

import android.support.annotation.NonNull;

/**
 * The library's public entry point: one shared instance, set up with init before any recognizer,
 * vocalizer or spotter is built.
 */
public final class SpeechKit extends BaseSpeechKit {

    /**
     * The holder is loaded on the first getInstance. That makes the instance lazy and thread-safe
     * without a lock.
     */
    private static class InstanceHolder {
        static final SpeechKit INSTANCE = new SpeechKit();
    }

    private SpeechKit() {
    }

    @NonNull
    public static SpeechKit getInstance() {
        return InstanceHolder.INSTANCE;
    }
}

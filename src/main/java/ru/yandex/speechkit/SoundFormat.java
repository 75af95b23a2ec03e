package ru.yandex.speechkit;

import android.support.annotation.NonNull;

/**
 * Audio encodings; the value is the name the engine takes.
 */
public enum SoundFormat {
    /**
     * The engine takes value, not the constant's name.
     */
    OPUS("OPUS"),
    PCM("PCM");

    @NonNull
    private final String value;

    SoundFormat(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    public String getValue() {
        return value;
    }
}

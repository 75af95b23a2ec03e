/*
 * Holds a synthesis voice name as a string; JANE is the only preset, other names come from the
 * constructor, and equality is by identity.
 */
package ru.yandex.speechkit;

import android.support.annotation.NonNull;

/**
 * A synthesis voice.
 */
public final class Voice {

    public static final Voice JANE = new Voice("jane");

    @NonNull
    private final String value;

    public Voice(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Voice{" +
            "value='" + value + '\'' +
            '}';
    }
}

/*
 * Holds an emotion name as a string; NEUTRAL is the only preset, other names come from the public
 * constructor unchecked, and equality is by identity.
 */
package ru.yandex.speechkit;

import android.support.annotation.NonNull;

/**
 * The emotion of a synthesized voice.
 */
public final class Emotion {

    public static final Emotion NEUTRAL = new Emotion("neutral");

    @NonNull
    private final String value;

    public Emotion(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Emotion{" +
            "value='" + value + '\'' +
            '}';
    }
}

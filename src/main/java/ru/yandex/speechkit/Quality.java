/*
 * Holds a synthesis quality name as a string; ULTRA_HIGH is the only preset, other names come from
 * the constructor unchecked, and equality is by identity.
 */
package ru.yandex.speechkit;

import android.support.annotation.NonNull;

/**
 * The quality of synthesized speech.
 */
public final class Quality {

    public static final Quality ULTRA_HIGH = new Quality("ultra_high");

    @NonNull
    private final String value;

    public Quality(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Quality{" +
            "value='" + value + '\'' +
            '}';
    }
}

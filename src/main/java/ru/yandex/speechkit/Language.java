/*
 * Holds a language tag as a string, with four preset constants; the public constructor accepts any
 * other tag without checking it. No equals is defined, so two instances with the same tag are
 * different objects to equals and to maps.
 */
package ru.yandex.speechkit;

import android.support.annotation.NonNull;

/**
 * A recognition or synthesis language, as a BCP-47 tag.
 */
public final class Language {

    public static final Language RUSSIAN = new Language("ru-RU");

    public static final Language TURKISH = new Language("tr-TR");

    public static final Language UKRAINIAN = new Language("uk-UA");

    public static final Language ENGLISH = new Language("en-US");

    @NonNull
    private final String value;

    public Language(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Language{" +
            "value='" + value + '\'' +
            '}';
    }
}

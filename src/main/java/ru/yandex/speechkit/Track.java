package ru.yandex.speechkit;

/**
 * A music recognition result.
 */
public final class Track {
}

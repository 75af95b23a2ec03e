package ru.yandex.speechkit;

/**
 * How the recognizer dialog keeps its own sounds out of the recording.
 */
public enum AudioProcessingMode {
    NONE,
    MUTE,
    ECHO_CANCEL
}

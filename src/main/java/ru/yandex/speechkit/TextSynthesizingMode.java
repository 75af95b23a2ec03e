package ru.yandex.speechkit;

/**
 * How a new text is synthesized: after what is queued, or in place of it.
 */
public enum TextSynthesizingMode {
    APPEND,
    INTERRUPT
}

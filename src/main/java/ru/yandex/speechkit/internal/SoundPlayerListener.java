/*
 * Callbacks through which SoundPlayerHelper reports playback start, completion and errors by
 * integer code.
 */
package ru.yandex.speechkit.internal;

public interface SoundPlayerListener {
    void onPlayingBegin();
    void onPlayingDone();
    void onPlayerError(int errorCode);
}

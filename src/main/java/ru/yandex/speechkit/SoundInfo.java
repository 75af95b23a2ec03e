/*
 * Immutable audio description whose values are not checked. Bytes per second are sampleRate *
 * channelCount * sampleSize, for example 16000 * 1 * 2 = 32000 for the microphone audio of
 * BaseAudioSource.
 */
package ru.yandex.speechkit;

import android.support.annotation.NonNull;

/**
 * Describes audio data: its format, channel count, sample rate in Hz and sample size in bytes.
 */
public final class SoundInfo {
    @NonNull
    private final SoundFormat format;
    private final int channelCount;
    private final int sampleRate;
    /**
     * Bytes per sample, not bits: BaseAudioSource passes 2 for 16-bit PCM.
     */
    private final int sampleSize;

    public SoundInfo(@NonNull SoundFormat format, int channelCount, int sampleRate, int sampleSize) {
        this.format = format;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.sampleSize = sampleSize;
    }

    @NonNull
    public SoundFormat getFormat() {
        return format;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    @Override
    public String toString() {
        return "SoundInfo{" +
                "format=" + format +
                ", channelCount=" + channelCount +
                ", sampleRate=" + sampleRate +
                ", sampleSize=" + sampleSize +
                '}';
    }
}

package ru.yandex.speechkit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Audio data with its description; both are null in an empty buffer.
 */
public final class SoundBuffer {
    @Nullable
    private final byte[] data;
    @Nullable
    private final SoundInfo soundInfo;

    public SoundBuffer(@Nullable byte[] data, @Nullable SoundInfo soundInfo) {
        this.data = data;
        this.soundInfo = soundInfo;
    }

    @Nullable
    public byte[] getData() {
        return data;
    }

    @Nullable
    public SoundInfo getSoundInfo() {
        return soundInfo;
    }

    /**
     * Length of the buffer's PCM data in milliseconds; 0 for an empty buffer.
     */
    public static long calculateDurationMs(@NonNull SoundBuffer buffer) {
        final SoundInfo info = buffer.getSoundInfo();
        final byte[] data = buffer.getData();
        if (info == null || data == null) {
            return 0;
        }
        // long, so the product cannot overflow an int. For 16000 Hz, 1 channel and 2 bytes it is
        // 32000, and 48000 bytes give 1500 ms.
        final long bytesPerSecond = (long) info.getSampleRate() * info.getChannelCount() * info.getSampleSize();
        // A zero rate, channel count or sample size gives 0 instead of a division by zero.
        return bytesPerSecond == 0 ? 0 : data.length * 1000L / bytesPerSecond;
    }
}

/*
 * Decodes Ogg Opus bytes into a SoundBuffer by copying them into a direct buffer and handing that
 * buffer to native code; the result may be null.
 */
package ru.yandex.speechkit.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.nio.ByteBuffer;

import ru.yandex.speechkit.SoundBuffer;

public final class OggOpusDecoder {
    @Nullable
    public static SoundBuffer decode(@NonNull byte[] compressedSoundData) {
        // The native decoder takes a ByteBuffer rather than an array, so the input is copied into
        // a direct buffer of exactly its length.
        ByteBuffer buffer = ByteBuffer.allocateDirect(compressedSoundData.length);
        buffer.put(compressedSoundData);

        return native_Decode(buffer);
    }

    private static native SoundBuffer native_Decode(ByteBuffer data);
}

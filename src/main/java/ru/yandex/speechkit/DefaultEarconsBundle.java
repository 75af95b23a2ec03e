/*
 * Supplies four built-in prompt sounds decoded from Ogg Opus assets, plus an empty fallback
 * buffer. The sounds live in a nested holder class, so nothing is read until the first getter
 * call, and then all four load together while that class initializes. Reading needs the context
 * from SpeechKit.getInstance(), so no getter may run before that context is available.
 */
package ru.yandex.speechkit;

import android.content.res.AssetManager;
import android.support.annotation.NonNull;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ru.yandex.speechkit.internal.OggOpusDecoder;

public final class DefaultEarconsBundle {

    private static class EarconsHolder {
        /**
         * Declared first so it is already set when readOpusFile falls back to getEmptyEarcon
         * during this same class initialization.
         */
        @NonNull
        private static final SoundBuffer emptyEarcon = new SoundBuffer(null, null);

        @NonNull
        private static final SoundBuffer startEarcon = readOpusFile("sounds/start.ogg");

        @NonNull
        private static final SoundBuffer cancelEarcon = readOpusFile("sounds/cancel.ogg");

        @NonNull
        private static final SoundBuffer finishEarcon = readOpusFile("sounds/finish.ogg");

        @NonNull
        private static final SoundBuffer waitEarcon = readOpusFile("sounds/wait.ogg");
    }

    @NonNull
    public static SoundBuffer getStartEarcon() {
        return EarconsHolder.startEarcon;
    }

    @NonNull
    public static SoundBuffer getCancelEarcon() {
        return EarconsHolder.cancelEarcon;
    }

    @NonNull
    public static SoundBuffer getFinishEarcon() {
        return EarconsHolder.finishEarcon;
    }

    @NonNull
    public static SoundBuffer getWaitEarcon() {
        return EarconsHolder.waitEarcon;
    }

    @NonNull
    public static SoundBuffer getEmptyEarcon() {
        return EarconsHolder.emptyEarcon;
    }

    @NonNull
    private static SoundBuffer readOpusFile(@NonNull String fileName) {
        try {
            AssetManager assets = SpeechKit.getInstance().getContext().getAssets();
            InputStream inputStream = assets.open(fileName);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            SoundBuffer soundBuffer = OggOpusDecoder.decode(buffer);
            if (soundBuffer != null) {
                return soundBuffer;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when the asset cannot be opened or read, or when the decoder returns null; the
        // failure is printed, not thrown.
        return getEmptyEarcon();
    }

    private DefaultEarconsBundle() {
    }
}

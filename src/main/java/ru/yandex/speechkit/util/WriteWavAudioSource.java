/*
 * Wraps another audio source so that every chunk of audio it delivers is both kept in an in-memory
 * buffer and passed on to this wrapper's own listeners. An internal listener sits between the
 * wrapped source and the subscribers. A manual-start source is attached to it at construction. An
 * auto-start source is attached only while at least one subscriber exists. saveToWavFile writes
 * the collected audio, using the wrapped source's sound info, and then empties the buffer. The
 * builder accepts only the two source kinds and makes sure the target file exists and is writable.
 */
package ru.yandex.speechkit.util;

import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.yandex.speechkit.AudioSource;
import ru.yandex.speechkit.AudioSourceListener;
import ru.yandex.speechkit.AutoStartStopAudioSource;
import ru.yandex.speechkit.ManualStartStopAudioSource;
import ru.yandex.speechkit.SoundInfo;
import ru.yandex.speechkit.internal.SKLog;
import ru.yandex.speechkit.internal.WavFileHelper;

public class WriteWavAudioSource implements AudioSource {

    @NonNull
    private final AudioSource audioSource;
    // Copied on write, so a listener may unsubscribe from its own callback or from another thread.
    private List<AudioSourceListener> listeners = new CopyOnWriteArrayList<>();
    @NonNull
    private AudioSourceListener mainListener;
    /**
     * Collects all audio received since construction or the last save; it keeps growing until
     * saveToWavFile resets it.
     */
    @NonNull
    private ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    @NonNull
    private final File file;

    private WriteWavAudioSource(@NonNull AudioSource audioSource, @NonNull File file) {
        this.audioSource = audioSource;
        this.file = file;

        // Buffers incoming audio and forwards every event to the subscribed listeners
        mainListener = new AudioSourceListener() {
            @Override
            public void onAudioSourceStarted(@NonNull AudioSource audioSource) {
                for (AudioSourceListener listener : listeners) {
                    listener.onAudioSourceStarted(audioSource);
                }
            }

            @Override
            public void onAudioSourceStopped(@NonNull AudioSource audioSource) {
                for (AudioSourceListener listener : listeners) {
                    listener.onAudioSourceStopped(audioSource);
                }
            }

            @Override
            public void onAudioSourceError(@NonNull AudioSource audioSource, @NonNull ru.yandex.speechkit.Error error) {
                for (AudioSourceListener listener : listeners) {
                    listener.onAudioSourceError(audioSource, error);
                }
            }

            @Override
            public void onAudioSourceData(@NonNull AudioSource audioSource, @NonNull ByteBuffer data) throws Exception {
                // Audio is buffered before listeners see it, so it is kept even if a listener
                // throws.
                // Copied out through a duplicate, since a direct buffer need not have a backing
                // array and listeners still read it from its position.
                final byte[] bytes = new byte[data.remaining()];
                data.duplicate().get(bytes);
                outputStream.write(bytes, 0, bytes.length);

                // Each listener reads its own duplicate, so none takes the data from the next.
                for (AudioSourceListener listener : listeners) {
                    listener.onAudioSourceData(audioSource, data.duplicate());
                }
            }
        };

        // A manual source is subscribed once here and is never unsubscribed by this class. For an
        // auto source, subscribing is left to subscribe, so the source is attached only when
        // someone listens.
        if (audioSource instanceof ManualStartStopAudioSource) {
            audioSource.subscribe(mainListener);
        }
    }

    @NonNull
    @Override
    public SoundInfo getSoundInfo() {
        return audioSource.getSoundInfo();
    }

    @Override
    public int getBufferCaptureTimeout() {
        return audioSource.getBufferCaptureTimeout();
    }

    @Override
    public void subscribe(@NonNull AudioSourceListener listener) {
        SKLog.logMethod();
        if (listeners.contains(listener)) {
            SKLog.e("Already subscribed: " + listener);
        } else {
            // Checked before the add so that only the first subscriber attaches the internal
            // listener. For example, the first call finds the list empty and subscribes
            // mainListener; a second call sees one listener and does not.
            final boolean needStart = listeners.isEmpty();
            listeners.add(listener);
            if (needStart && audioSource instanceof AutoStartStopAudioSource) {
                audioSource.subscribe(mainListener);
            }
        }
    }

    @Override
    public void unsubscribe(@NonNull AudioSourceListener listener) {
        SKLog.logMethod();
        // Removing a listener that was never added, or removing one twice, only logs and changes
        // nothing.
        if (!listeners.contains(listener)) {
            SKLog.e("Not subscribed: " + listener);
        } else {
            listeners.remove(listener);
            // For an auto source, the internal listener is removed once the last subscriber
            // leaves. A later subscribe attaches it again, and audio from that point on is
            // appended to the same buffer.
            if (listeners.isEmpty() && audioSource instanceof AutoStartStopAudioSource) {
                audioSource.unsubscribe(mainListener);
            }
        }
    }

    /**
     * Only a manual source can be started here; for an auto source this just logs an error.
     */
    public void start() {
        SKLog.logMethod();
        if (audioSource instanceof ManualStartStopAudioSource) {
            ((ManualStartStopAudioSource) audioSource).start();
        } else {
            SKLog.e("Audio source is not manual!");
        }
    }

    @Override
    public void stop() {
        SKLog.logMethod();
        // Unlike start, this delegates to the wrapped source whatever its kind.
        audioSource.stop();
    }

    public void saveToWavFile() {
        SKLog.logMethod();
        // The WAV header is built from the wrapped source's sound info. The reset afterwards means
        // the next save contains only audio received after this one.
        WavFileHelper.writeSoundBufferToWavFile(getSoundInfo(), file, outputStream);
        outputStream.reset();
    }

    public static class Builder {
        @NonNull
        private final AudioSource audioSource;

        @NonNull
        private final String pathToWrite;

        /**
         * Two constructors limit the builder to manual or auto sources, while the field keeps the
         * common AudioSource type.
         */
        public Builder(@NonNull ManualStartStopAudioSource audioSource, @NonNull String pathToWrite) {
            this.audioSource = audioSource;
            this.pathToWrite = pathToWrite;
        }

        public Builder(@NonNull AutoStartStopAudioSource audioSource, @NonNull String pathToWrite) {
            this.audioSource = audioSource;
            this.pathToWrite = pathToWrite;
        }

        public WriteWavAudioSource build() {
            final File file = new File(pathToWrite);
            // A missing file is created; if creation throws, the IOException is replaced by an
            // IllegalStateException.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    throw new IllegalStateException("File " + file + "doesn't exist!");
                }
            }

            // Checked after any creation, so an existing read-only file is rejected before the
            // wrapper is built.
            if (!file.canWrite()) {
                throw new IllegalStateException("File is not writable!");
            }


            return new WriteWavAudioSource(audioSource, file);
        }
    }
}

/*
 * Captures microphone audio for its subscribers. Every public call posts a runnable to a private
 * HandlerThread, and the methods named Locked assume they run there, so subclasses only choose
 * when startLocked and stopLocked are called. A separate recording thread opens AudioRecord, reads
 * fixed-size chunks, copies each into a new buffer and posts it for delivery. When that thread
 * ends it posts STOPPED or ERROR, which every listener hears before the state falls back to IDLE.
 */
package ru.yandex.speechkit;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import ru.yandex.speechkit.internal.SKLog;

/**
 * Microphone source on AudioRecord: 16-bit mono PCM in buffers of bufferCaptureTimeout ms.
 * Listeners and state are handled only on workingThread; the recording thread only reads.
 */
public abstract class BaseAudioSource implements AudioSource {
    /**
     * Bytes per 16-bit sample, used both in soundInfo and in the chunk size.
     */
    private static final int SAMPLE_SIZE = 2;

    private enum AudioRecordState {
        IDLE,
        STARTED,
        STOPPED,
        ERROR
    }

    @NonNull
    private final Context context;
    @NonNull
    private final SoundInfo soundInfo;
    /**
     * Milliseconds of audio in one chunk read from AudioRecord.
     */
    private final int bufferCaptureTimeout;
    @NonNull
    private final List<AudioSourceListener> listeners = new ArrayList<>();
    @NonNull
    private final HandlerThread workingThread;
    @NonNull
    private final Handler workingThreadHandler;
    /**
     * Non-null while a recording thread runs; only the thread's last posted runnable clears it,
     * which lets startLocked start a new one.
     */
    @Nullable
    private AudioRecordingThread audioRecordingThread;
    @NonNull
    private AudioRecordState audioRecordState = AudioRecordState.IDLE;
    /**
     * Sent with the ERROR state; it stays set until the next state change replaces it.
     */
    @Nullable
    private Error lastError;

    protected BaseAudioSource(@NonNull Context context, int sampleRate, int bufferCaptureTimeout) {
        this.context = context;
        this.soundInfo = new SoundInfo(SoundFormat.PCM, 1, sampleRate, SAMPLE_SIZE);
        this.bufferCaptureTimeout = bufferCaptureTimeout;

        // Named after the concrete subclass, for example
        // AutoStartStopAudioSource.WorkingHandlerThread.
        workingThread = new HandlerThread(getClass().getSimpleName() + ".WorkingHandlerThread");
        workingThread.start();
        workingThreadHandler = new Handler(workingThread.getLooper());
    }

    @NonNull
    @Override
    public SoundInfo getSoundInfo() {
        return soundInfo;
    }

    @Override
    public int getBufferCaptureTimeout() {
        return bufferCaptureTimeout;
    }

    @Override
    public void subscribe(@NonNull final AudioSourceListener listener) {
        SKLog.logMethod();
        // Returns before the listener is added; that happens, together with the state notice, when
        // the working thread runs the runnable.
        post(new Runnable() {
            @Override
            public void run() {
                subscribeLocked(listener);
            }
        });
    }

    @Override
    public void unsubscribe(@NonNull final AudioSourceListener listener) {
        SKLog.logMethod();
        post(new Runnable() {
            @Override
            public void run() {
                unsubscribeLocked(listener);
            }
        });
    }

    /**
     * Only posts the stop; listeners hear onAudioSourceStopped once the recording thread has ended.
     */
    @Override
    public void stop() {
        SKLog.logMethod();
        post(new Runnable() {
            @Override
            public void run() {
                stopLocked();
            }
        });
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // The working thread lives until this object is finalized.
        workingThread.quit();
    }

    protected boolean post(@NonNull final Runnable r) {
        // Handler.post returns false when the looper has quit, and the runnable is then dropped.
        return workingThreadHandler.post(r);
    }

    protected boolean hasListenersLocked() {
        return !listeners.isEmpty();
    }

    protected void subscribeLocked(@NonNull final AudioSourceListener listener) {
        if (listeners.contains(listener)) {
            SKLog.e("Trying to subscribe already subscribed listener");
            return;
        }
        listeners.add(listener);
        // A listener joining a running recording hears STARTED at once; in IDLE it hears nothing
        // until the next change.
        sendStateToListenerLocked(listener);
    }

    protected void unsubscribeLocked(@NonNull final AudioSourceListener listener) {
        // Delivery reads the list when it runs, so a removed listener also misses chunks posted
        // before its removal but run after it.
        listeners.remove(listener);
    }

    protected void startLocked() {
        SKLog.logMethod();
        // At most one recording thread runs at a time.
        if (audioRecordingThread != null) {
            SKLog.d("audioRecordingThread is already running");
            return;
        }
        // Without RECORD_AUDIO every listener hears ERROR at once, no thread starts, and the state
        // returns to IDLE.
        if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            setStateLocked(AudioRecordState.ERROR,
                    new Error(Error.ERROR_AUDIO_PERMISSIONS, "RECORD_AUDIO permission is not granted"));
            return;
        }
        audioRecordingThread = new AudioRecordingThread();
        audioRecordingThread.start();
    }

    protected void stopLocked() {
        SKLog.logMethod();
        if (audioRecordingThread != null) {
            // The interrupt is only checked between reads, so the thread leaves after its current
            // read returns; with no thread running this does nothing.
            audioRecordingThread.interrupt();
        }
    }

    private void sendStateToListenerLocked(@NonNull final AudioSourceListener listener) {
        switch (audioRecordState) {
            case STARTED:
                listener.onAudioSourceStarted(this);
                break;
            case STOPPED:
                listener.onAudioSourceStopped(this);
                break;
            case ERROR:
                listener.onAudioSourceError(this, lastError);
                break;
            case IDLE:
                break;
        }
    }

    /**
     * STOPPED and ERROR are sent to the listeners, then the state goes back to IDLE, so a new run
     * can start and a later subscriber does not hear an old one end.
     */
    private void setStateLocked(@NonNull final AudioRecordState state, @Nullable final Error error) {
        audioRecordState = state;
        lastError = error;
        for (final AudioSourceListener listener : listeners) {
            sendStateToListenerLocked(listener);
        }
        if (state != AudioRecordState.STARTED) {
            audioRecordState = AudioRecordState.IDLE;
        }
    }

    private class AudioRecordingThread extends Thread {
        AudioRecordingThread() {
            super("BaseAudioSource.AudioRecordingThread");
        }

        @Override
        public void run() {
            final int sampleRate = soundInfo.getSampleRate();
            // For 16000 Hz and 150 ms: 16000 * 2 * 150 / 1000 = 4800 bytes per chunk, in int
            // arithmetic.
            final int chunkSize = sampleRate * SAMPLE_SIZE * bufferCaptureTimeout / 1000;
            // Twice a chunk, or the platform minimum when that is larger; a negative error code
            // from getMinBufferSize loses to the max.
            final int bufferSize = Math.max(chunkSize * 2, AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            AudioRecord audioRecord = null;
            Error error = null;
            try {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                // A failed construction shows only as an uninitialized state, so it is turned into
                // an exception to reach the ERROR path.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IllegalStateException("AudioRecord is not initialized");
                }
                audioRecord.startRecording();
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IllegalStateException("AudioRecord failed to start recording");
                }
                // Posted only after recording has really started; it goes through the same handler
                // as the data, so listeners hear STARTED before the first chunk.
                post(new Runnable() {
                    @Override
                    public void run() {
                        setStateLocked(AudioRecordState.STARTED, null);
                    }
                });
                final byte[] chunk = new byte[chunkSize];
                while (!isInterrupted()) {
                    // Blocks for up to one chunk; a negative result is an AudioRecord error code
                    // and ends the run.
                    final int read = audioRecord.read(chunk, 0, chunkSize);
                    if (read < 0) {
                        throw new IllegalStateException("AudioRecord read failed: " + read);
                    }
                    // Empty reads are skipped rather than delivered.
                    if (read > 0) {
                        deliver(chunk, read);
                    }
                }
            } catch (Exception e) {
                SKLog.e(e.getMessage());
                // Any failure, from construction to a bad read, ends the run as ERROR with the
                // exception's message.
                error = new Error(Error.ERROR_AUDIO_RECORDING, e.getMessage());
            } finally {
                if (audioRecord != null) {
                    try {
                        // stop throws IllegalStateException when recording never started; it is
                        // ignored so release still runs.
                        audioRecord.stop();
                    } catch (IllegalStateException ignored) {
                    }
                    audioRecord.release();
                }
            }
            final Error finalError = error;
            post(new Runnable() {
                @Override
                public void run() {
                    // Cleared on the working thread, where startLocked checks it.
                    audioRecordingThread = null;
                    // A run ended by interrupt reports STOPPED, a failed one reports ERROR.
                    setStateLocked(finalError == null ? AudioRecordState.STOPPED : AudioRecordState.ERROR,
                            finalError);
                }
            });
        }

        private void deliver(@NonNull byte[] chunk, int length) {
            // The chunk array is reused by the next read before this delivery runs, so its bytes
            // are copied into a new buffer.
            final ByteBuffer data = ByteBuffer.allocateDirect(length);
            data.put(chunk, 0, length);
            data.rewind();
            post(new Runnable() {
                @Override
                public void run() {
                    for (final AudioSourceListener listener : listeners) {
                        try {
                            // Each listener gets a duplicate with its own position and limit over
                            // the same bytes; a listener that throws is logged and the rest still
                            // get the data.
                            listener.onAudioSourceData(BaseAudioSource.this, data.duplicate());
                        } catch (Exception e) {
                            SKLog.e(e.getMessage());
                        }
                    }
                }
            });
        }
    }

    @Override
    public String toString() {
        return "AudioSource{" +
                "class=" + getClass().getSimpleName() +
                ", soundInfo=" + soundInfo +
                ", bufferCaptureTimeout=" + bufferCaptureTimeout +
                '}';
    }
}

/*
 * Streams the sample data of a WAV file to subscribed listeners as an audio source. The Builder
 * checks and opens the file and parses its header. One HandlerThread owns the listener list, the
 * play state and the pending stop latches, and every method whose name ends in Locked runs only on
 * it, reached through post. A subscribe while nothing is playing starts an AudioPlayingThread,
 * which posts STARTED, each chunk, and finally STOPPED or ERROR to that handler, so listeners get
 * them in order. When playback ends the stream is rewound to the data start, so the next run plays
 * the file again.
 */
package ru.yandex.speechkit.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ru.yandex.speechkit.AudioSource;
import ru.yandex.speechkit.AudioSourceListener;
import ru.yandex.speechkit.SoundInfo;
import ru.yandex.speechkit.internal.SKLog;
import ru.yandex.speechkit.internal.WavFileHelper;

public class FileWavAudioSource implements AudioSource {

    public static class Builder {
        @NonNull
        private final String pathToWav;


        public Builder(@NonNull final String pathToWav) {
            this.pathToWav = pathToWav;
        }

        /**
         * Each failed check becomes an IllegalStateException. The stream is closed if the header
         * parse fails; on success it passes to the new source.
         */
        public FileWavAudioSource build() {
            final File f = new File(pathToWav);
            if (!f.exists()) {
                throw new IllegalStateException(String.format("File %s doesn't exists", pathToWav));
            }
            if (!f.canRead()) {
                throw new IllegalStateException("File not readable!");
            }
            FileInputStream fis;
            try {
                fis = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException("File not found!");
            }
            WavFileHelper.WavFileInfo wavInfo;
            try {
                // The stream is left where the parse stopped, and the source marks that spot as
                // its replay point.
                wavInfo = WavFileHelper.parseWavHeader(fis);
            } catch (IOException e) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
                throw new IllegalStateException("Seems to be not a wav file");
            }

            return new FileWavAudioSource(wavInfo, fis);
        }
    }

    private static final int CHUNK_SIZE = 3200; // max bytes read per chunk
    /**
     * Returned by getBufferCaptureTimeout and shown in toString; nothing else here reads it.
     */
    private static final int BUFFER_CAPTURE_TIMEOUT = 150;

    /**
     * IDLE means there is nothing to report. STOPPED lasts only while listeners are told, then
     * drops back to IDLE.
     */
    private enum AudioPlayState {
        IDLE,
        STARTED,
        STOPPED,
        ERROR
    }


    @NonNull
    private final List<AudioSourceListener> listeners = new ArrayList<>();
    @NonNull
    private final HandlerThread workingThread;
    @NonNull
    private final Handler workingThreadHandler;
    /**
     * Non-null exactly while a playback thread runs; set in startLocked and cleared on the working
     * thread once that thread has finished.
     */
    @Nullable
    private AudioPlayingThread audioPlayingThread;
    @NonNull
    private final SoundInfo soundInfo;
    /**
     * Error sent with ERROR; it is overwritten on every state change, becoming null for STARTED
     * and STOPPED.
     */
    private ru.yandex.speechkit.Error lastError;
    @NonNull
    private AudioPlayState audioPlayState = AudioPlayState.IDLE;

    @NonNull
    private List<CountDownLatch> stopEvents = new ArrayList<>();
    private InputStream inputStream;
    /**
     * Sample data length from the header; it bounds both how much is read and the mark's read
     * limit.
     */
    private final int dataSize;


    private FileWavAudioSource(@NonNull final WavFileHelper.WavFileInfo fileInfo, @NonNull InputStream fis) {
        this.soundInfo = fileInfo.getInfo();
        this.dataSize = fileInfo.getDataSize();

        inputStream = new BufferedInputStream(fis);
        // The read limit equals the data length, so reset can return here after the whole data has
        // been read.
        inputStream.mark(fileInfo.getDataSize());

        workingThread = new HandlerThread("FileWavAudioSource.WorkingHandlerThread");
        workingThread.start();
        // The working thread lives until finalize quits it.
        workingThreadHandler = new Handler(workingThread.getLooper());

    }

    @Override
    @NonNull
    public SoundInfo getSoundInfo() {
        return soundInfo;
    }

    @Override
    public void subscribe(@NonNull final AudioSourceListener audioSourceListener) {
        SKLog.logMethod();
        // Even registration is posted, so the listener list is only touched on the working thread.
        post(new Runnable() {
            @Override
            public void run() {
                subscribeLocked(audioSourceListener);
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
     * Blocks until playback has ended and listeners saw STOPPED. It returns at once if the handler
     * refuses the post, for example after the thread quit, and early, with the thread's interrupt
     * flag set again, if the caller is interrupted while waiting.
     */
    @Override
    public void stop() {
        SKLog.logMethod();
        final CountDownLatch stopEvent = new CountDownLatch(1);
        if (post(new Runnable() {
            @Override
            public void run() {
                stopLocked(stopEvent);
            }
        })) {
            try {
                stopEvent.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }


    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // stop runs before quit because its post needs a live working thread; after quit the post
        // is refused and stop returns at once.
        stop();
        workingThread.quit();
    }

    private boolean post(@NonNull final Runnable r) {
        return workingThreadHandler.post(r);
    }

    private boolean isStarted() {
        return audioPlayingThread != null;
    }

    private void startLocked() {
        SKLog.logMethod();
        if (isStarted()) {
            SKLog.d("audioPlayingThread is already running");
            return;
        }

        // A new Thread for each run, since a finished Thread cannot be started again.
        audioPlayingThread = new AudioPlayingThread();
        audioPlayingThread.start();
    }

    private void stopLocked(@Nullable final CountDownLatch stopEvent) {
        SKLog.logMethod();
        if (stopEvent != null) {
            stopEvents.add(stopEvent);
        }

        // With nothing playing, the latch is released at once. Otherwise it waits for
        // completeWithState, and repeated stops send only one interrupt.
        if (!isStarted()) {
            fireAndResetStopEvents();
        } else if (!audioPlayingThread.isInterrupted()) {
            audioPlayingThread.interrupt();
        }
    }

    private void subscribeLocked(@NonNull final AudioSourceListener audioSourceListener) {
        SKLog.logMethod();

        if (audioSourceListener == null) {
            SKLog.e("Trying to subscribe null listener");
            return;
        }
        // Duplicates are rejected, so each listener gets each event once.
        if (listeners.contains(audioSourceListener)) {
            SKLog.e("Trying to subscribe already subscribed listener");
            return;
        }

        listeners.add(audioSourceListener);
        // A newcomer first hears the current state, for example STARTED if it joins mid-run. If
        // nothing is playing, playback then starts, and STARTED arrives later through a posted
        // task.
        sendAudioPlayStateToListenerLocked(audioSourceListener);

        if (!isStarted()) {
            startLocked();
        }
    }

    private void unsubscribeLocked(@NonNull final AudioSourceListener audioSourceListener) {
        SKLog.logMethod();
        // Playback keeps running with no listeners; only stop or the end of the data ends it.
        listeners.remove(audioSourceListener);
    }

    private void sendAudioPlayStateToListenerLocked(@NonNull final AudioSourceListener listener) {
        SKLog.logMethod();
        switch (audioPlayState) {
            case STARTED: {
                listener.onAudioSourceStarted(this);
                break;
            }
            case STOPPED: {
                listener.onAudioSourceStopped(this);
                break;
            }
            case ERROR: {
                ru.yandex.speechkit.Error error = lastError;
                // An ERROR state without an error still gives the listener an error, with a
                // generic message.
                if (error == null) {
                    SKLog.e("audioPlayState=ERROR but audioRecordError is null");
                    error = new ru.yandex.speechkit.Error(ru.yandex.speechkit.Error.ERROR_AUDIO_RECORDING, "Unknown audio error");
                }
                listener.onAudioSourceError(this, error);
                break;
            }
            case IDLE: {
                break;
            }
        }
    }

    private void setAudioPlayStateLocked(@NonNull final AudioPlayState state, @Nullable final ru.yandex.speechkit.Error error) {
        SKLog.logMethod();
        audioPlayState = state;
        lastError = error;

        for (final AudioSourceListener listener : listeners) {
            sendAudioPlayStateToListenerLocked(listener);
        }

        // After listeners hear STOPPED, the state drops back to IDLE so that a later subscriber is
        // not told about a finished run.
        if (audioPlayState == AudioPlayState.STOPPED) {
            // reset state
            audioPlayState = AudioPlayState.IDLE;
        }
    }

    private void fireAndResetStopEvents() {
        SKLog.logMethod();
        for (final CountDownLatch stopEvent : stopEvents) {
            stopEvent.countDown();
        }
        stopEvents.clear();
    }

    private class AudioPlayingThread extends Thread {

        @Override
        public void run() {
            SKLog.logMethod();

            try {
                // Posted before any chunk, and the handler runs tasks in order, so every listener
                // sees STARTED before any data.
                post(new Runnable() {
                    @Override
                    public void run() {
                        setAudioPlayStateLocked(AudioPlayState.STARTED, null);
                    }
                });
                // Thread.interrupted clears the flag; a stop that arrives during read is seen on
                // the next loop check. Reading ends with the sample data, within the mark's read
                // limit, so chunks that follow it are not played and the rewind succeeds.
                int dataLeft = dataSize;
                // With dataSize 8000 and the whole file available, the chunks are 3200, 3200 and
                // 1600 bytes; dataLeft is then 0 and the run ends as a stop.
                while (!Thread.interrupted()) {
                    // end of data is treated as a normal stop
                    if (dataLeft <= 0 || inputStream.available() <= 0) {
                        throw new InterruptedException();
                    }

                    // available() also caps the chunk, which can make it smaller than 3200 before
                    // the data runs out.
                    final int bufferSize = Math.min(Math.min(CHUNK_SIZE, dataLeft), inputStream.available());
                    dataLeft -= bufferSize;
                    // A direct buffer need not have a backing array, so the chunk is read into a
                    // heap array and copied in.
                    final byte[] chunk = new byte[bufferSize];
                    inputStream.read(chunk, 0, bufferSize);
                    final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferSize);
                    byteBuffer.put(chunk).rewind();

                    post(new Runnable() {
                        @Override
                        public void run() {
                            for (final AudioSourceListener listener : listeners) {
                                try {
                                    // A duplicate each, so no listener takes the data from the next.
                                    listener.onAudioSourceData(FileWavAudioSource.this, byteBuffer.duplicate());
                                } catch (final Exception e) {
                                    SKLog.e(e.getMessage());
                                }
                            }
                        }
                    });
                }
            } catch (final InterruptedException ignored) {
                // Both a stop and the end of the data end here, as STOPPED with no error.
                completeWithState(AudioPlayState.STOPPED, null);
            } catch (final Exception e) {
                SKLog.e(e.getMessage());
                // Any other failure becomes ERROR with ERROR_AUDIO_RECORDING and the exception's
                // message.
                completeWithState(AudioPlayState.ERROR, new ru.yandex.speechkit.Error(ru.yandex.speechkit.Error.ERROR_AUDIO_RECORDING, e.getMessage()));
            }
        }

        private void completeWithState(@NonNull final AudioPlayState state, @Nullable final ru.yandex.speechkit.Error error) {
            SKLog.logMethod();
            // The rewind happens on this thread before the final post, so the stream is back at
            // the mark before the task that lets a new run start.
            rewindInputStream();

            post(new Runnable() {
                @Override
                public void run() {
                    setAudioPlayStateLocked(state, error);
                    // The field is cleared and the latches released in the same task as the final
                    // state change, so stop returns only after listeners have seen that state.
                    audioPlayingThread = null;
                    fireAndResetStopEvents();
                }
            });
        }

        private void rewindInputStream() {
            SKLog.logMethod();
            try {
                // A failed reset is swallowed, so the completion task is still posted.
                inputStream.reset();
            } catch (final IOException e) {
            }
        }
    }


    @Override
    public String toString() {
        // Shows the class name, the sound format and the capture timeout.
        final StringBuilder sb = new StringBuilder();
        sb.append("AudioSource");
        sb.append("{class=");
        sb.append(getClass().getSimpleName());
        sb.append(", soundInfo=");
        sb.append(soundInfo);
        sb.append(", bufferCaptureTimeout=");
        sb.append(getBufferCaptureTimeout());
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int getBufferCaptureTimeout() {
        return BUFFER_CAPTURE_TIMEOUT;
    }
}

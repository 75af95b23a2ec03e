/*
 * Plays PCM sound buffers through a streaming AudioTrack and reports begin, done and error to a
 * SoundPlayerListener. play reports the start on the caller's thread and queues each write on a
 * private HandlerThread. Each write moves the track's notification marker to the end of all bytes
 * written so far. Done is reported once per run of sound, either from onMarkerReached when all
 * sound has been sent and the head is at the end, or from setAllSoundSent when the marker has
 * already fired.
 */
package ru.yandex.speechkit.internal;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.SoundBuffer;

public class SoundPlayerHelper {
    /**
     * Bytes written since the last cancel, whose flush resets the playback head as well. The
     * notification marker is set at end / sampleSize.
     */
    private volatile int end = 0;
    /**
     * Set by setAllSoundSent and cleared by each play. Done is reported only while it is true.
     */
    private volatile boolean allSoundSent;

    private final int sampleSize;
    private volatile boolean stopped;
    @NonNull
    private final Handler playerThreadHandler;
    @NonNull
    private final SoundPlayerListener listener;
    @NonNull
    private final AudioTrack audioTrack;

    /**
     * Blocks a second onPlayingDone for the same sound, and is cleared when new sound arrives.
     */
    private volatile boolean markerReachedAfterSoundSent;
    /**
     * Records a marker hit, so setAllSoundSent can report done if playback ended before it was
     * called.
     */
    private volatile boolean onMarkerReachedCalled;
    private volatile boolean isFirstPlay = true;

    public SoundPlayerHelper(@NonNull SoundPlayerListener listener, int sampleRate, int channelCount, final int sampleSize) {
        SKLog.logMethod();
        this.listener = listener;
        this.stopped = false;
        this.sampleSize = sampleSize;

        int streamType = AudioManager.STREAM_MUSIC;
        HandlerThread thread = new HandlerThread("PlayerThread");
        thread.start();
        playerThreadHandler = new Handler(thread.getLooper());
        int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // Any sample size other than 1 is treated as 16-bit PCM.
        int audioFormat = (sampleSize == 1 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT);
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        SKLog.d("Creating AudioTrack. Params: minBufferSize=" + bufferSize
                + ", sampleRate=" + sampleRate
                + ", channelsCount=" + channelCount
                + ", sampleSize=" + sampleSize);
        audioTrack = new AudioTrack(streamType, sampleRate, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
        if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            // Construction still completes, but no marker listener is installed, so no done can
            // come from a marker.
            onError(new Error(Error.ERROR_AUDIO_PLAYING, "Failed to create AudioTrack"));
        } else {
            //set playback position update listener for marking end of voice
            audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onPeriodicNotification(AudioTrack track) {
                }

                @Override
                public void onMarkerReached(AudioTrack track) {
                    try {
                        // Done is reported only if all sound was sent, it was not reported
                        // already, and the head (in frames) times sampleSize equals the bytes
                        // written. Example for 16-bit mono: after 4000- and 2000-byte buffers, end
                        // is 6000 and the marker is at 3000, so a head of 3000 gives 6000 and
                        // playback finishes.
                        if (allSoundSent && !markerReachedAfterSoundSent && track.getPlaybackHeadPosition() * sampleSize == end) {
                            finishPlaying();
                        }
                    } catch (IllegalStateException ex) {
                        SKLog.w("Invalid AudioTrack. " + ex.getMessage());
                        ex.printStackTrace();
                        finishPlaying();
                    }
                    // Set even when done was not reported, so that a later setAllSoundSent can
                    // report it.
                    onMarkerReachedCalled = true;
                }

                private void finishPlaying() {
                    SoundPlayerHelper.this.listener.onPlayingDone();
                    markerReachedAfterSoundSent = true;
                }
            }, playerThreadHandler);
        }
    }

    @Override
    public void finalize() throws Throwable {
        SKLog.logMethod();
        super.finalize();

        // A listener that holds a native handle, such as SoundPlayerListenerJniAdapter, is
        // destroyed together with this helper.
        if (listener instanceof NativeHandleHolder) {
            ((NativeHandleHolder) listener).destroy();
        }
    }

    public void play(@NonNull final SoundBuffer buffer) {
        SKLog.logMethod();
        // onPlayingBegin fires on the first play and on the first play after a cancel, not for
        // each buffer.
        if (isFirstPlay || stopped) {
            isFirstPlay = false;
            stopped = false;
            listener.onPlayingBegin();
        }
        // More sound is coming: a marker reached before the next setAllSoundSent is an underrun.
        allSoundSent = false;
        markerReachedAfterSoundSent = false;
        onMarkerReachedCalled = false;

        SKLog.d("SampleRate: " + buffer.getSoundInfo().getSampleRate());

        if (buffer.getData().length == 0) {
            onError(new Error(9, "Audio data length = 0"));
            return;
        }

        playerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the player thread, so writes queued before a cancel are
                // dropped.
                if (!stopped) {
                    try {
                        // Trailing bytes that do not fill a whole sample are dropped: 1001 bytes
                        // with sampleSize 2 writes 1000.
                        int length = buffer.getData().length / sampleSize * sampleSize;
                        end += length;
                        audioTrack.setNotificationMarkerPosition(end / sampleSize);
                        audioTrack.play();
                        audioTrack.write(buffer.getData(), 0, length);
                    } catch (Exception ex) {
                        onError(new Error(Error.ERROR_AUDIO_PLAYING, ex.getMessage()));
                    }
                }
            }
        });
    }

    public void cancel() {
        SKLog.logMethod();
        if (stopped) {
            SKLog.d("SoundPlayerHelper.cancel(): already stopped");
            return;
        }
        stopped = true;
        // Pause followed by flush discards any queued audio that has not played yet. A track that
        // failed to initialize has nothing queued, and pausing it would throw.
        if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
            audioTrack.pause();
            audioTrack.flush();
        }
        end = 0;
    }

    public void setAllSoundSent() {
        SKLog.logMethod();
        allSoundSent = true;
        // If the marker was already reached, done is reported here instead of waiting for another
        // marker.
        if (!markerReachedAfterSoundSent && onMarkerReachedCalled) {
            listener.onPlayingDone();
            markerReachedAfterSoundSent = true;
        }
    }

    public void releaseAudioTrack() {
        SKLog.logMethod();
        audioTrack.release();
        // quitSafely lets tasks that were already posted run before the thread ends.
        playerThreadHandler.getLooper().quitSafely();
    }

    private void onError(@NonNull Error error) {
        SKLog.logMethod();
        listener.onPlayerError(error.getCode());
    }
}

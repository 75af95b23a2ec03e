/*
 * Listens to an audio stream for phrases described by the model at modelPath and reports them to a
 * PhraseSpotterListener. The listener is reached through an adapter that refers back to this
 * spotter only via a WeakReference. The constructor picks an audio source, wraps it in an
 * AudioSourceJniAdapter, and hands both adapters, the model path and the logging flag to a
 * PhraseSpotterJniImpl. Prepare, start and stop forward to that impl. They and destroy are
 * synchronized and share the nullable impl field, so once destroy clears it the other calls only
 * log an error; finalize also calls destroy.
 */
package ru.yandex.speechkit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;

import java.lang.ref.WeakReference;

import ru.yandex.speechkit.internal.AudioSourceJniAdapter;
import ru.yandex.speechkit.internal.PhraseSpotterJniImpl;
import ru.yandex.speechkit.internal.PhraseSpotterListenerJniAdapter;
import ru.yandex.speechkit.internal.SKLog;

/**
 * Implementation of PhraseSpotter
 * An instance of the class must be created via {@link PhraseSpotter.Builder}.
 * An instance must be destroyed by calling {@link #destroy()} method when it is no longer used
 */

public final class PhraseSpotter {

    /**
     * Sample rate, in hertz, for the audio source built when none is supplied. A source passed to
     * the Builder is used as is and does not get this rate.
     */
    private static final int MODEL_SAMPLE_RATE = 16000;

    /**
     * The three references are nullable because destroy clears them.
     */
    @Nullable
    private PhraseSpotterListenerJniAdapter phraseSpotterListenerJniAdapter;
    @Nullable
    private AudioSourceJniAdapter audioSourceJniAdapter;
    @Nullable
    private PhraseSpotterJniImpl phraseSpotterImpl;
    @NonNull
    private final String modelPath;
    private final boolean isLoggingEnabled;

    @SuppressWarnings("PMD.ExcessiveParameterList")
    private PhraseSpotter(@NonNull String modelPath, @Nullable AudioSource audioSource,
                          @NonNull PhraseSpotterListener phraseSpotterListener,
                          boolean isLoggingEnabled) {
        SKLog.logMethod();
        this.modelPath = modelPath;
        this.isLoggingEnabled = isLoggingEnabled;
        this.phraseSpotterListenerJniAdapter = new PhraseSpotterListenerJniAdapter(phraseSpotterListener, new WeakReference<PhraseSpotter>(this));
        AudioSource audioSourceToUse;
        // With no source given, a new AutoStartStopAudioSource is built with the context held by
        // the SpeechKit singleton.
        if (audioSource == null) {
            audioSourceToUse = new AutoStartStopAudioSource.Builder(SpeechKit.getInstance().getContext())
                    .setSampleRateHz(MODEL_SAMPLE_RATE).build();
        } else {
            audioSourceToUse = audioSource;
        }
        this.audioSourceJniAdapter = new AudioSourceJniAdapter(audioSourceToUse);
        // Created last because it takes both adapters.
        phraseSpotterImpl = new PhraseSpotterJniImpl(audioSourceJniAdapter, phraseSpotterListenerJniAdapter, modelPath, isLoggingEnabled);

    }

    /**
     * Prepares the phrase spotter
     */
    public synchronized void prepare() {
        if (phraseSpotterImpl == null) {
            SKLog.e("Illegal usage: PhraseSpotter has been destroyed");
            return;
        }
        phraseSpotterImpl.prepare();
    }

    /**
     * Accessor for model path
     *
     * @return model path
     */
    @NonNull
    public String getModelPath() {
        return modelPath;
    }

    /**
     * Flag to control whether logging is enabled or not
     *
     * @return isLoggingEnabled
     */
    public boolean isLoggingEnabled() {
        return isLoggingEnabled;
    }

    /**
     * Accessor for audio source
     *
     * @return audio source
     */
    @Nullable
    public AudioSource getAudioSource() {
        // Returns null after destroy, because destroy clears the audio source adapter.
        return audioSourceJniAdapter != null ? audioSourceJniAdapter.getAudioSource() : null;
    }

    /**
     * Start spotting particular phrase in audio stream
     */
    @RequiresPermission("android.permission.RECORD_AUDIO")
    public synchronized void start() {
        if (phraseSpotterImpl == null) {
            SKLog.e("Illegal usage: PhraseSpotter has been destroyed");
            return;
        }
        phraseSpotterImpl.start();
    }

    /**
     * Stop listening for particular phrase
     */
    public synchronized void stop() {
        if (phraseSpotterImpl == null) {
            SKLog.e("Illegal usage: PhraseSpotter has been destroyed");
            return;
        }
        phraseSpotterImpl.stop();
    }

    /**
     * PhraseSpotter destructor
     */
    public synchronized void destroy() {
        // Running it again, including from finalize after an explicit destroy, does nothing once
        // the impl reference is null.
        if (phraseSpotterImpl != null) {
            // Stop is sent only while the impl reports a non-zero native handle. The impl is then
            // destroyed before the listener adapter, and all three references are cleared.
            if (phraseSpotterImpl.getNativeHandle() != 0) {
                phraseSpotterImpl.stop();
            }
            phraseSpotterImpl.destroy();
            phraseSpotterImpl = null;
            phraseSpotterListenerJniAdapter.destroy();
            phraseSpotterListenerJniAdapter = null;
            audioSourceJniAdapter = null;
        }
    }

    /**
     * Covers spotters that were never destroyed explicitly; it takes the same lock as destroy.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        destroy();
    }


    @Override
    public String toString() {
        return "PhraseSpotter{" +
                "phraseSpotterImpl=" + phraseSpotterImpl +
                ", phraseSpotterListenerJniAdapter=" + phraseSpotterListenerJniAdapter +
                ", audioSourceJniAdapter=" + audioSourceJniAdapter +
                ", modelPath='" + modelPath + '\'' +
                ", isLoggingEnabled='" + isLoggingEnabled + '\'' +
                '}';
    }

    /**
     * The model path and listener are required. The audio source stays null unless set, which
     * makes the constructor build its own, and logging is off unless enabled.
     */
    public static class Builder {

        @NonNull
        private PhraseSpotterListener listener;
        @NonNull
        private final String modelPath;
        private boolean isLoggingEnabled = false;
        @Nullable
        private AudioSource audioSource;

        public Builder(@NonNull String modelPath, @NonNull PhraseSpotterListener listener) {
            this.listener = listener;
            this.modelPath = modelPath;
        }

        @NonNull
        public Builder setAudioSource(@NonNull AudioSource audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        @NonNull
        public Builder setIsLoggingEnabled(boolean isLoggingEnabled) {
            this.isLoggingEnabled = isLoggingEnabled;
            return this;
        }

        @NonNull
        public PhraseSpotter build() {
            // Each call creates a separate spotter with its own adapters and impl.
            return new PhraseSpotter(
                    this.modelPath,
                    this.audioSource,
                    this.listener,
                    this.isLoggingEnabled
            );
        }

        @Override
        public String toString() {
            return "PhraseSpotter.Builder{"
                    + "listener=" + listener +
                    ", modelPath='" + modelPath + '\'' +
                    ", isLoggingEnabled='" + isLoggingEnabled + '\'' +
                    ", audioSource=" + audioSource +
                    '}';
        }
    }

}

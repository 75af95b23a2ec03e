/*
 * Records from the microphone only while someone listens. Each subscribe, run on the working
 * thread, adds the listener and then asks to start, and each unsubscribe stops recording once no
 * listener remains. Because startLocked returns early while a recording thread runs, only the
 * first subscriber of a run starts one.
 */
package ru.yandex.speechkit;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Microphone source that starts recording when its first listener subscribes and stops when the
 * last one unsubscribes.
 */
public final class AutoStartStopAudioSource extends BaseAudioSource {
    AutoStartStopAudioSource(@NonNull Context context, int sampleRate, int bufferCaptureTimeout) {
        super(context, sampleRate, bufferCaptureTimeout);
    }

    @Override
    protected void subscribeLocked(@NonNull AudioSourceListener listener) {
        super.subscribeLocked(listener);
        // Runs after super has added the listener and sent it the current state; if recording
        // already runs this only logs.
        startLocked();
    }

    @Override
    protected void unsubscribeLocked(@NonNull AudioSourceListener listener) {
        super.unsubscribeLocked(listener);
        // The last listener is already removed here, so none hears the STOPPED event that follows
        // the interrupt.
        if (!hasListenersLocked()) {
            stopLocked();
        }
    }

    /**
     * Builder for instances of @class AutoStartStopAudioSource, with the same defaults as
     * ManualStartStopAudioSource.Builder.
     */
    public static class Builder {
        @NonNull
        private final Context context;
        /**
         * With the default rate this gives 16000 * 2 * 150 / 1000 = 4800-byte chunks in
         * BaseAudioSource; neither value is checked.
         */
        private int bufferCaptureTimeout = 150;
        private int sampleRateHz = 16000;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        @NonNull
        public Builder setBufferCaptureTimeout(int bufferCaptureTimeout) {
            this.bufferCaptureTimeout = bufferCaptureTimeout;
            return this;
        }

        @NonNull
        public Builder setSampleRateHz(int sampleRateHz) {
            this.sampleRateHz = sampleRateHz;
            return this;
        }

        @NonNull
        public AutoStartStopAudioSource build() {
            return new AutoStartStopAudioSource(context, sampleRateHz, bufferCaptureTimeout);
        }
    }
}

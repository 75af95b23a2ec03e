/*
 * Builds an audio source on BaseAudioSource from a context, a sample rate and a buffer capture
 * timeout, with the nested Builder as the way to supply them. Recording begins when start() hands
 * startLocked to the inherited post method instead of calling it directly.
 */
package ru.yandex.speechkit;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.yandex.speechkit.internal.SKLog;

/**
 * <p>Класс позволяющий получать все аудио данные, которые записаны с микрофона,
 * от момента нажатия на кнопку записи, и до завершения записи инициированной
 * пользователем. Все аудио данные передутся в обработчик.</p>
 */
public final class ManualStartStopAudioSource extends BaseAudioSource {
    /**
     * Package-private, so code outside this package obtains instances only through Builder.
     */
    ManualStartStopAudioSource(@NonNull Context context, int sampleRate,
                               int bufferCaptureTimeout) {
        super(context, sampleRate, bufferCaptureTimeout);
    }

    /**
     * Builder for instances of @class ManualStartStopAudioSource.
     */
    public static class Builder {
        @NonNull
        private Context context;
        /**
         * Defaults used when the setters are not called: a timeout of 150 and a rate of 16000 Hz.
         */
        private int bufferCaptureTimeout = 150;
        private int sampleRateHz = 16000;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        /**
         * No range check here; zero or negative values pass unchanged to the constructor.
         */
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
        public ManualStartStopAudioSource build() {
            // Each call creates a new source from the current field values, so one builder can
            // produce several sources, and later setter calls affect only later builds.
            return new ManualStartStopAudioSource(context, sampleRateHz, bufferCaptureTimeout);
        }

        @Override
        public String toString() {
            // Includes the context's own toString output.
            return "Builder{" +
                "context=" + context +
                ", bufferCaptureTimeout=" + bufferCaptureTimeout +
                ", sampleRateHz=" + sampleRateHz +
                '}';
        }
    }

    public void start() {
        // Logs the call before the start is posted.
        SKLog.logMethod();
        post(new Runnable() {
            @Override
            public void run() {
                startLocked();
            }
        });
    }
}

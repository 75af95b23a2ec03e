/*
 * Wraps a speech synthesizer that is configured once through Builder and exposes prepare,
 * synthesize, cancel and play. Each of these calls is forwarded to a VocalizerJniImpl, which the
 * constructor builds from the configured values. The listener is wrapped in a
 * VocalizerListenerJniAdapter that refers back to this vocalizer only through a WeakReference. The
 * four operations and destroy are synchronized on the instance and share the nullable impl field.
 * Once destroy clears that field, later calls log an error and return without effect, and finalize
 * calls destroy as a last step.
 */
package ru.yandex.speechkit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import ru.yandex.speechkit.internal.SKLog;
import ru.yandex.speechkit.internal.VocalizerJniImpl;
import ru.yandex.speechkit.internal.VocalizerListenerJniAdapter;

/**
 * Implementation of online vocalizer
 * An instance of the class must be created via {@link OnlineVocalizer.Builder}.
 * An instance must be destroyed by calling {@link OnlineVocalizer#destroy}
 */
public final class OnlineVocalizer implements Vocalizer {

    // All can't be final because of destroy method
    @Nullable
    private VocalizerListenerJniAdapter listenerJniAdapter;
    /**
     * A null value here means the vocalizer has been destroyed; every operation checks it before
     * forwarding.
     */
    @Nullable
    private VocalizerJniImpl vocalizerJniImpl;
    @NonNull
    private final Language language;
    @NonNull
    private final Voice voice;
    @NonNull
    private final Emotion emotion;
    private final float speed;
    @NonNull
    private final SoundFormat soundFormat;
    private final boolean autoPlay;
    @NonNull
    private final Quality quality;
    private final float serverRequestVolume;
    @NonNull
    private final UniProxySession session;
    private final long requestTimeoutMs;
    private final long chunkTimeoutMs;

    /**
     * Only Builder.build calls this. The settings are kept for the getters and also handed to
     * VocalizerJniImpl, with each enum setting passed as its getValue() result rather than as the
     * enum object.
     */
    @SuppressWarnings("PMD.ExcessiveParameterList")
    private OnlineVocalizer(@Nullable VocalizerListener vocalizerListener, @NonNull Language language,
                            @NonNull Voice voice, @NonNull Emotion emotion, float speed, @NonNull SoundFormat soundFormat,
                            boolean autoPlay, @NonNull Quality quality, float serverRequestVolume, @Nullable UniProxySession session,
                            long requestTimeoutMs, long chunkTimeoutMs) {
        SKLog.logMethod();
        this.language = language;
        this.voice = voice;
        this.emotion = emotion;
        this.speed = speed;
        this.soundFormat = soundFormat;
        this.autoPlay = autoPlay;
        this.quality = quality;
        this.serverRequestVolume = serverRequestVolume;
        this.session = session;
        this.requestTimeoutMs = requestTimeoutMs;
        this.chunkTimeoutMs = chunkTimeoutMs;
        // The adapter receives this vocalizer through a WeakReference, so holding the adapter does
        // not by itself keep this vocalizer reachable.
        this.listenerJniAdapter = new VocalizerListenerJniAdapter(vocalizerListener, new WeakReference<Vocalizer>(this));

        // Built after the adapter because the adapter is its first argument.
        vocalizerJniImpl = new VocalizerJniImpl(listenerJniAdapter, language.getValue(), voice.getValue(),
                emotion.getValue(), speed, soundFormat.getValue(), autoPlay, quality.getValue(),
                serverRequestVolume, session, requestTimeoutMs, chunkTimeoutMs);
    }

    /**
     * Synchronized like cancel, play, synthesize and destroy, so it cannot interleave with destroy
     * clearing the field. On a destroyed instance it logs and returns instead of throwing.
     */
    @Override
    public synchronized void prepare() {
        if (vocalizerJniImpl == null) {
            SKLog.e("Illegal usage: OnlineVocalizer has been destroyed");
            return;
        }
        vocalizerJniImpl.prepare();
    }

    /**
     * Text and mode are passed on unchanged.
     */
    @Override
    public synchronized void synthesize(@NonNull String text, @NonNull TextSynthesizingMode synthesizingMode) {
        if (vocalizerJniImpl == null) {
            SKLog.e("Illegal usage: OnlineVocalizer has been destroyed");
            return;
        }
        vocalizerJniImpl.synthesize(text, synthesizingMode);
    }

    @Override
    public synchronized void cancel() {
        if (vocalizerJniImpl == null) {
            SKLog.e("Illegal usage: OnlineVocalizer has been destroyed");
            return;
        }
        vocalizerJniImpl.cancel();
    }

    @Override
    public synchronized void play() {
        if (vocalizerJniImpl == null) {
            SKLog.e("Illegal usage: OnlineVocalizer has been destroyed");
            return;
        }
        vocalizerJniImpl.play();
    }

    @NonNull
    public Language getLanguage() {
        return language;
    }

    @NonNull
    public Voice getVoice() {
        return voice;
    }

    @NonNull
    public Emotion getEmotion() {
        return emotion;
    }

    public float getSpeed() {
        return speed;
    }

    @NonNull
    public SoundFormat getSoundFormat() {
        return soundFormat;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    @NonNull
    public Quality getQuality() {
        return quality;
    }

    public float getServerRequestVolume() {
        return serverRequestVolume;
    }

    @NonNull
    public UniProxySession getSession() {
        return session;
    }

    public long getRequestTimeoutMs() {
        return requestTimeoutMs;
    }

    public long getChunkTimeoutMs() {
        return chunkTimeoutMs;
    }

    /**
     * Running a second time does nothing, because the null check skips the body once the field is
     * cleared; this covers the call from finalize after an explicit destroy. The impl is destroyed
     * before the listener adapter, and both references are cleared so later operations take the
     * destroyed branch.
     */
    @Override
    public synchronized void destroy() {
        if (vocalizerJniImpl != null) {
            vocalizerJniImpl.destroy();
            vocalizerJniImpl = null;
            listenerJniAdapter.destroy();
            listenerJniAdapter = null;
        }
    }

    /**
     * Covers instances that were never destroyed explicitly. It runs on the finalizer thread and
     * takes the same instance lock as destroy.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        destroy();
    }

    /**
     * Leaves out the listener and the session.
     */
    @Override
    public String toString() {
        return "OnlineVocalizer{" +
                ", language=" + language +
                ", voice=" + voice +
                ", emotion=" + emotion +
                ", speed=" + speed +
                ", soundFormat=" + soundFormat +
                ", autoPlay=" + autoPlay +
                ", quality=" + quality +
                ", serverRequestVolume=" + serverRequestVolume +
                ", requestTimeoutMs='" + requestTimeoutMs + '\'' +
                ", chunkTimeoutMs='" + chunkTimeoutMs + '\'' +
                '}';
    }

    /**
     * Only the language and the listener are required, and the listener may be null; every other
     * setting has a default. Setters return this so calls can be chained. Each build call creates
     * a separate vocalizer with its own impl from the current values.
     */
    public static class Builder {

        @Nullable
        private VocalizerListener listener;
        @NonNull
        private Language language;
        @NonNull
        private Voice voice = Voice.JANE;
        @NonNull
        private Emotion emotion = Emotion.NEUTRAL;
        private float speed = 1.0f;
        @NonNull
        private SoundFormat soundFormat = SoundFormat.OPUS;
        @NonNull
        private Quality quality = Quality.ULTRA_HIGH;
        private boolean autoPlay = true;
        private float serverRequestVolume = 1.0f;
        @Nullable
        private UniProxySession session;
        /**
         * Both timeouts are held in milliseconds and default to 5000; the setters convert from any
         * TimeUnit.
         */
        private long requestTimeoutMs = 5000;
        private long chunkTimeoutMs = 5000;

        public Builder(@NonNull Language language, @Nullable VocalizerListener listener) {
            this.language = language;
            this.listener = listener;
        }

        @NonNull
        public Builder setVoice(@NonNull Voice voice) {
            this.voice = voice;
            return this;
        }

        @NonNull
        public Builder setEmotion(@NonNull Emotion emotion) {
            this.emotion = emotion;
            return this;
        }

        @NonNull
        public Builder setSpeed(float speed) {
            this.speed = speed;
            return this;
        }

        @NonNull
        public Builder setSoundFormat(@NonNull SoundFormat soundFormat) {
            this.soundFormat = soundFormat;
            return this;
        }

        @NonNull
        public Builder setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        @NonNull
        public Builder setQuality(@NonNull Quality quality) {
            this.quality = quality;
            return this;
        }

        @NonNull
        public Builder setServerRequestVolume(float serverRequestVolume) {
            this.serverRequestVolume = serverRequestVolume;
            return this;
        }

        @NonNull
        public Builder setUniProxySession(@NonNull UniProxySession session) {
            this.session = session;
            return this;
        }

        @NonNull
        public Builder setRequestTimeoutMs(long requestTimeout, @NonNull TimeUnit timeUnit) {
            // TimeUnit conversion truncates and saturates: 2 SECONDS gives 2000, 1500 MICROSECONDS
            // gives 1, and a value too large for milliseconds becomes Long.MAX_VALUE.
            this.requestTimeoutMs = TimeUnit.MILLISECONDS.convert(requestTimeout, timeUnit);
            return this;
        }

        @NonNull
        public Builder setSynthesisChunkTimeoutMs(long chunkTimeout, @NonNull TimeUnit timeUnit) {
            // Same conversion as the request timeout; for example, 1 MINUTES becomes 60000.
            this.chunkTimeoutMs = TimeUnit.MILLISECONDS.convert(
                    chunkTimeout,
                    timeUnit
            );
            return this;
        }

        /**
         * The session stays null unless setUniProxySession was called.
         */
        @NonNull
        public OnlineVocalizer build() {
            return new OnlineVocalizer(
                    this.listener,
                    this.language,
                    this.voice,
                    this.emotion,
                    this.speed,
                    this.soundFormat,
                    this.autoPlay,
                    this.quality,
                    this.serverRequestVolume,
                    this.session,
                    this.requestTimeoutMs,
                    this.chunkTimeoutMs
            );
        }

        @Override
        public String toString() {
            return "OnlineVocalizer.Builder{" +
                    "listener=" + listener +
                    ", language=" + language +
                    ", voice=" + voice +
                    ", emotion=" + emotion +
                    ", speed=" + speed +
                    ", soundFormat=" + soundFormat +
                    ", quality=" + quality +
                    ", autoPlay=" + autoPlay +
                    ", serverRequestVolume=" + serverRequestVolume +
                    ", session='" + session + '\'' +
                    ", requestTimeoutMs='" + requestTimeoutMs + '\'' +
                    ", chunkTimeoutMs='" + chunkTimeoutMs + '\'' +
                    '}';
        }
    }

}

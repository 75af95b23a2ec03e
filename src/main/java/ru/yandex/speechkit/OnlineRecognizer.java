package ru.yandex.speechkit;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.yandex.speechkit.internal.AudioSourceJniAdapter;
import ru.yandex.speechkit.internal.GoogleRecognitionHelper;
import ru.yandex.speechkit.internal.GoogleRecognizerImpl;
import ru.yandex.speechkit.internal.RecognizerJniImpl;
import ru.yandex.speechkit.internal.RecognizerListenerAdapter;
import ru.yandex.speechkit.internal.RecognizerListenerJniAdapter;
import ru.yandex.speechkit.internal.SKLog;

public final class OnlineRecognizer implements Recognizer {

    /**
     * Returns a new array on each call, so callers may change it without affecting other callers.
     */
    public static Language[] getSKRecognitionLanguages() {
        return new Language[]{Language.RUSSIAN, Language.TURKISH, Language.UKRAINIAN, Language.ENGLISH};
    }

    /**
     * Функция позволяет запросить у Google информацию по языкам, поддерживаемым распознавалкой
     *
     * @param context  context
     * @param listener слушатель, в который придёт результат
     */
    public static void requestPlatformRecognitionLanguages(@NonNull Context context,
                                                           @NonNull GetPlatformLanguagesListener listener) {
        // The listener is held weakly, so the caller must keep its own strong reference until
        // onResult or onError arrives, or the result may be dropped.
        GoogleRecognitionHelper.requestLanguageSettings(context, new WeakReference<>(listener));
    }

    @NonNull
    private final AudioSourceJniAdapter audioSourceAdapter;
    @NonNull
    private final Language language;
    @Nullable
    private OnlineModel onlineModel;
    private final boolean finishAfterFirstUtterance;
    private final long recordingTimeoutMs;
    private final long inactiveTimeoutMs;
    private final long waitForResultTimeoutMs;
    private final boolean waitForConnection;
    @NonNull
    private final SoundFormat soundFormat;
    private final int encodingBitrate;
    private final int encodingComplexity;
    private final boolean disableAntimat;
    private final boolean vadEnabled;
    private final long silenceBetweenUtterancesMs;
    private final boolean enablePunctuation;
    private final boolean enableManualPunctuation;
    private final boolean requestBiometry;
    private final boolean enableMusicRecognition;
    @NonNull
    private final String grammar;
    @Nullable
    private final UniProxySession session;
    private final float newEnergyWeight;
    private final long reachabilityTimeoutMs;
    private final boolean usePlatformRecognizer;
    @Nullable
    private Recognizer recognizerImpl;
    public interface GetPlatformLanguagesListener {
        /**
         * Возвращает список, который передаётся внутри гугл-сервисов
         *
         * @param defaultLanguage код языка по умолчанию
         * @param languages       список кодов языков
         */
        void onResult(@Nullable String defaultLanguage, List<String> languages);

        /**
         * В случае ошибки
         */
        void onError();
    }

    /**
     * Private, so instances come only from Builder.build, which supplies every default. The
     * parameter order differs from the field order (enableManualPunctuation comes last), so a new
     * option must be added at the same position in both this list and the build call.
     */
    @SuppressWarnings("ConstantConditions")
    private OnlineRecognizer(@NonNull RecognizerListener recognizerListener,
                             @NonNull AudioSource audioSource,
                             @NonNull Language language,
                             @Nullable OnlineModel onlineModel,
                             boolean finishAfterFirstUtterance,
                             long recordingTimeoutMs,
                             long inactiveTimeoutMs,
                             long waitForResultTimeoutMs,
                             boolean waitForConnection,
                             @NonNull SoundFormat soundFormat,
                             int encodingBitrate,
                             int encodingComplexity,
                             boolean disableAntimat,
                             boolean vadEnabled,
                             long silenceBetweenUtterancesMs,
                             boolean enablePunctuation,
                             boolean requestBiometry,
                             boolean enableMusicRecognition,
                             @NonNull String grammar,
                             @NonNull UniProxySession session,
                             float newEnergyWeight,
                             long reachabilityTimeoutMs,
                             boolean usePlatformRecognizer,
                             boolean enableManualPunctuation) {
        SKLog.logMethod();
        this.language = language;
        this.onlineModel = onlineModel;
        this.finishAfterFirstUtterance = finishAfterFirstUtterance;
        this.recordingTimeoutMs = recordingTimeoutMs;
        this.inactiveTimeoutMs = inactiveTimeoutMs;
        this.waitForResultTimeoutMs = waitForResultTimeoutMs;
        this.waitForConnection = waitForConnection;
        this.soundFormat = soundFormat;
        this.encodingBitrate = encodingBitrate;
        this.encodingComplexity = encodingComplexity;
        this.disableAntimat = disableAntimat;
        this.vadEnabled = vadEnabled;
        this.silenceBetweenUtterancesMs = silenceBetweenUtterancesMs;
        this.enablePunctuation = enablePunctuation;
        this.enableManualPunctuation = enableManualPunctuation;
        this.requestBiometry = requestBiometry;
        // The audio source is wrapped once per recognizer and the same adapter is handed to the
        // delegate, so getAudioSource returns the source that was supplied through the builder.
        this.audioSourceAdapter = new AudioSourceJniAdapter(audioSource);
        this.enableMusicRecognition = enableMusicRecognition;
        this.grammar = grammar;
        this.session = session;
        this.newEnergyWeight = newEnergyWeight;
        this.reachabilityTimeoutMs = reachabilityTimeoutMs;
        this.usePlatformRecognizer = usePlatformRecognizer;

        // The delegate receives a WeakReference to this wrapper, not a strong one, so the listener
        // adapters can report which recognizer fired without keeping the wrapper reachable; that
        // lets finalize run and destroy the delegate once the caller drops its last reference.
        this.recognizerImpl = new RecognizerCreator() {
            @NonNull
            @Override
            public Recognizer create(@NonNull AudioSourceJniAdapter audioSourceAdapter,
                                     @NonNull WeakReference<Recognizer> recognizerRef) {
                // The backend is fixed here, once: true builds GoogleRecognizerImpl, which
                // receives only the language value, the listener and vadEnabled, so every other
                // option (timeouts, sound format, encoding, grammar, session, punctuation,
                // biometry, energy weight, reachability) is ignored on that path and only reaches
                // RecognizerJniImpl.
                return usePlatformRecognizer
                        ? new GoogleRecognizerImpl(language.getValue(), new RecognizerListenerAdapter(
                        recognizerListener, recognizerRef), vadEnabled)
                        : new RecognizerJniImpl(audioSourceAdapter, new RecognizerListenerJniAdapter(
                        recognizerListener, recognizerRef), language, (onlineModel != null) ? onlineModel.getName() : "",
                        true, finishAfterFirstUtterance,
                        recordingTimeoutMs, inactiveTimeoutMs, waitForResultTimeoutMs, waitForConnection,
                        soundFormat.getValue(), encodingBitrate, encodingComplexity, disableAntimat, vadEnabled,
                        silenceBetweenUtterancesMs, enablePunctuation, requestBiometry, enableMusicRecognition,
                        grammar, session, newEnergyWeight, reachabilityTimeoutMs, enableManualPunctuation);
            }
        }.create(audioSourceAdapter, new WeakReference<Recognizer>(this));
    }

    @NonNull
    public AudioSource getAudioSource() {
        return audioSourceAdapter.getAudioSource();
    }

    @NonNull
    public Language getLanguage() {
        return language;
    }

    @Nullable
    public OnlineModel getOnlineModel() {
        return onlineModel;
    }

    public boolean isFinishAfterFirstUtterance() {
        return finishAfterFirstUtterance;
    }

    public long getRecordingTimeoutMs() {
        return recordingTimeoutMs;
    }

    public long getInactiveTimeoutMs() {
        return inactiveTimeoutMs;
    }

    public long getWaitForResultTimeoutMs() {
        return waitForResultTimeoutMs;
    }

    public boolean isWaitForConnection() {
        return waitForConnection;
    }

    @NonNull
    public SoundFormat getSoundFormat() {
        return soundFormat;
    }

    public int getEncodingBitrate() {
        return encodingBitrate;
    }

    public int getEncodingComplexity() {
        return encodingComplexity;
    }

    public boolean isDisableAntimat() {
        return disableAntimat;
    }

    public boolean isVadEnabled() {
        return vadEnabled;
    }

    public long getSilenceBetweenUtterancesMs() {
        return silenceBetweenUtterancesMs;
    }

    public boolean isEnablePunctuation() {
        return enablePunctuation;
    }

    public boolean isEnableManualPunctuation() {
        return enableManualPunctuation;
    }

    public boolean isRequestBiometry() {
        return requestBiometry;
    }

    public boolean isEnableMusicRecognition() {
        return enableMusicRecognition;
    }

    @NonNull
    public String getGrammar() {
        return grammar;
    }

    @Nullable
    public UniProxySession getSession() {
        return session;
    }

    public float getNewEnergyWeight() {
        return newEnergyWeight;
    }

    public long getReachabilityTimeoutMs() {
        return reachabilityTimeoutMs;
    }

    public boolean isUsePlatformRecognizer() {
        return usePlatformRecognizer;
    }

    /**
     * All lifecycle methods synchronize on this instance, so a call cannot run against a delegate
     * that destroy, or finalize calling destroy, is nulling at the same moment.
     */
    @Override
    public synchronized void prepare() {
        // A null delegate means destroy already ran; the call is logged and ignored instead of
        // throwing.
        if (recognizerImpl == null) {
            SKLog.e("Illegal usage: OnlineRecognizer has been destoyed");
            return;
        }
        recognizerImpl.prepare();
    }

    /**
     * Calls the delegate's destroy once and then drops it; after this, every other lifecycle call
     * only logs an error and returns, so a destroyed recognizer cannot be revived and has to be
     * built again.
     */
    @Override
    public synchronized void destroy() {
        if (recognizerImpl != null) {
            recognizerImpl.destroy();
            recognizerImpl = null;
        }
    }

    /**
     * Recording from the microphone needs the RECORD_AUDIO runtime permission; the check against a
     * destroyed recognizer is the same as in prepare.
     */
    @Override
    @RequiresPermission(android.Manifest.permission.RECORD_AUDIO)
    public synchronized void startRecording() {
        if (recognizerImpl == null) {
            SKLog.e("Illegal usage: OnlineRecognizer has been destoyed");
            return;
        }
        recognizerImpl.startRecording();
    }

    @Override
    public synchronized void stopRecording() {
        if (recognizerImpl == null) {
            SKLog.e("Illegal usage: OnlineRecognizer has been destoyed");
            return;
        }
        recognizerImpl.stopRecording();
    }

    @Override
    public synchronized void cancel() {
        if (recognizerImpl == null) {
            SKLog.e("Illegal usage: OnlineRecognizer has been destoyed");
            return;
        }
        recognizerImpl.cancel();
    }

    /**
     * Returns the same value as getOnlineModel.
     */
    @Nullable
    public OnlineModel getModel() {
        return onlineModel;
    }

    /**
     * Runs destroy when the wrapper is collected, so a recognizer that was never destroyed
     * explicitly still releases its delegate; destroy is idempotent, so an earlier explicit call
     * makes this a no-op.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        destroy();
    }

    @Override
    public String toString() {
        // Omits the listener, the audio source and the session, unlike Builder.toString.
        return "OnlineRecognizer{" +
                ", language=" + language +
                ", onlineModel=" + onlineModel +
                ", finishAfterFirstUtterance=" + finishAfterFirstUtterance +
                ", recordingTimeoutMs=" + recordingTimeoutMs +
                ", inactiveTimeoutMs=" + inactiveTimeoutMs +
                ", waitForResultTimeoutMs=" + waitForResultTimeoutMs +
                ", waitForConnection=" + waitForConnection +
                ", soundFormat=" + soundFormat +
                ", encodingBitrate=" + encodingBitrate +
                ", encodingComplexity=" + encodingComplexity +
                ", disableAntimat=" + disableAntimat +
                ", vadEnabled=" + vadEnabled +
                ", silenceBetweenUtterancesMs=" + silenceBetweenUtterancesMs +
                ", enablePunctuation=" + enablePunctuation +
                ", requestBiometry=" + requestBiometry +
                ", enableMusicRecognition=" + enableMusicRecognition +
                ", grammar=" + grammar +
                ", enableManualPunctuation=" + enableManualPunctuation +
                ", newEnergyWeight=" + newEnergyWeight +
                ", reachabilityTimeoutMs=" + reachabilityTimeoutMs +
                ", usePlatformRecognizer=" + usePlatformRecognizer +
                '}';
    }

    /**
     * An {@code OnlineRecognizer.Builder} should be used to create a {@code OnlineRecognizer}. It
     * contains configuration properties that can be used to override default recognizer configuration.
     * See each configuration property to know more information about its default value.
     * Properties that are marked as required - have no default values.
     */
    public static class Builder {
        /**
         * Required.
         */
        @NonNull
        private final Language language;
        /**
         * Required.
         */
        @Nullable
        private OnlineModel onlineModel;
        /**
         * Required.
         */
        @NonNull
        private final RecognizerListener recognizerListener;
        /**
         * The default source is built when the Builder is created, which calls
         * SpeechKit.getInstance().getContext(); SpeechKit must therefore be set up before any
         * Builder is constructed, even when setAudioSource will replace this default.
         */
        @NonNull
        private AudioSource audioSource = new AutoStartStopAudioSource.Builder(SpeechKit.getInstance().getContext())
                .build();
        @Nullable
        private UniProxySession session;
        private boolean usePlatformRecognizer;
        private boolean finishAfterFirstUtterance = true;
        /**
         * All durations are kept in milliseconds: 20 s becomes 20000 ms here, and the 5 s and 10 s
         * values below become 5000 and 10000.
         */
        private long recordingTimeoutMs = TimeUnit.MILLISECONDS.convert(20, TimeUnit.SECONDS);
        private long inactiveTimeoutMs = TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS);
        private long waitForResultTimeoutMs = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);
        private boolean waitForConnection = false;
        @NonNull
        private SoundFormat soundFormat = SoundFormat.OPUS;
        @NonNull
        private String grammar = "";
        /**
         * Bitrate and complexity are passed to the native recognizer along with soundFormat; the
         * bitrate of 24000 applies to the default OPUS format.
         */
        private int encodingBitrate = 24000;
        private int encodingComplexity = 0;
        private boolean disableAntimat = false;
        private boolean vadEnabled = true;
        /**
         * Zero is the default; the value is only meaningful when finishAfterFirstUtterance is
         * false.
         */
        private long silenceBetweenUtterancesMs = 0;
        private boolean enablePunctuation = true;
        private boolean enableManualPunctuation = false;
        private boolean requestBiometry = false;
        private boolean enableMusicRecognition = false;
        /**
         * A weight from 0 to 1; nothing here checks the range, so values outside it are passed on
         * unchanged.
         */
        private float newEnergyWeight = 0.9f;
        private long reachabilityTimeoutMs = TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS);

        /**
         * Creates a builder with supplied language, model and recognizer listener. It can be
         * used to supply optional parameters and to configure {@code OnlineRecognizer}.
         *
         * @param language         recognition language.
         * @param onlineModel      model to be used by recognizer.
         * @param recognizerListener listener that will be notified recognition events.
         */
        public Builder(@NonNull Language language,
                       @NonNull OnlineModel onlineModel,
                       @NonNull RecognizerListener recognizerListener) {
            this.language = language;
            this.onlineModel = onlineModel;
            this.recognizerListener = recognizerListener;
        }

        /**
         * Creates a builder with supplied language, grammar and recognizer listener. It can be
         * used to supply optional parameters and to configure {@code OnlineRecognizer}.
         *
         * @param language         recognition language.
         * @param grammar          grammar to be used by recognizer.
         * @param recognizerListener listener that will be notified recognition events.
         */
        public Builder(@NonNull Language language,
                       @NonNull String grammar,
                       @NonNull RecognizerListener recognizerListener) {
            this.language = language;
            // The grammar constructor always selects the model named "onthefly" and stores the
            // grammar text; the other constructor leaves grammar as the empty string.
            this.onlineModel = new OnlineModel("onthefly");
            this.recognizerListener = recognizerListener;
            this.grammar = grammar;
        }


        /**
         * Sets if recognition should be finished after the first final result is reached.
         *
         * @param finishAfterFirstUtterance if the recognition session should be finished after
         *                                  the first final result is reached.
         *                                  Default value is "true".
         * @return current {@code Builder}.
         */
        @NonNull
        public Builder setFinishAfterFirstUtterance(boolean finishAfterFirstUtterance) {
            this.finishAfterFirstUtterance = finishAfterFirstUtterance;
            return this;
        }

        /**
         * Sets recognition timeout delay between speech end and partial result callback.
         *
         * @param timeout time delay. Default value is TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS)
         * @param unit    time delay unit.
         * @return current {@code Builder}.
         */
        @NonNull
        public Builder setInactiveTimeout(long timeout, @NonNull TimeUnit unit) {
            // The same TimeUnit conversion is used by every timeout setter. It truncates, so 1500
            // microseconds becomes 1 ms, and it saturates at Long.MAX_VALUE or Long.MIN_VALUE
            // instead of overflowing.
            this.inactiveTimeoutMs = TimeUnit.MILLISECONDS.convert(timeout, unit);
            return this;
        }

        /**
         * Sets punctuation mode. The mode `enableManualPunctuation` can only be used together
         * with the `enablePunctuation` mode.
         *
         * The mode `enableManualPunctuation = true` forces the service to apply specific punctuation
         * at user inquiry.
         *
         * The mode `enablePunctuation = true` forces the service to apply punctuation automatically.
         *
         * @param value Punctuation state.
         * @return current {@code Builder}.
         */
        @NonNull
        public Builder setEnableManualPunctuation(boolean value) {
            // Only stored; the requirement that enablePunctuation also be set is not checked here,
            // and both flags are passed on separately.
            this.enableManualPunctuation = value;
            return this;
        }

        /**
         * Sets how long to wait for the recognition result.
         *
         * @param timeout time delay. Default value is TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS)
         * @param unit    time delay timeUnit.
         * @return current {@code Builder}.
         */
        @NonNull
        public Builder setWaitForResultTimeout(long timeout, @NonNull TimeUnit unit) {
            this.waitForResultTimeoutMs = TimeUnit.MILLISECONDS.convert(timeout, unit);
            return this;
        }

        /**
         * Sets maximum possible length for a single utterance. <br/>
         *
         * If recording reaches this timeout, recording is forcibly stopped.
         *
         * @param timeout time delay. Default value is TimeUnit.MILLISECONDS.convert(20, TimeUnit.SECONDS)
         * @param unit    time delay unit.
         * @return current {@code Builder}.
         */
        @NonNull
        public Builder setRecordingTimeout(long timeout, @NonNull TimeUnit unit) {
            this.recordingTimeoutMs = TimeUnit.MILLISECONDS.convert(timeout, unit);
            return this;
        }

        /**
         * Sets whether the recognizer should wait for a connection to the server or not.
         * Default mode: false
         *
         * @param waitForConnection mode
         * @return current {@code Builder}.
         */
        @NonNull
        public Builder setWaitForConnection(boolean waitForConnection) {
            this.waitForConnection = waitForConnection;
            return this;
        }

        /**
         * Sets audio format.
         *
         * @param soundFormat audio format.
         *                    Default value is "SoundFormat.OPUS".
         * @return current {@code Builder}.
         */
        @NonNull
        public Builder setSoundFormat(@NonNull SoundFormat soundFormat) {
            this.soundFormat = soundFormat;
            return this;
        }

        /**
         * Sets encoder bitrate value.
         *
         * @param encodingBitrate encoder bitrate value.
         *                        Default value is 24000.
         * @return current {@code Builder}.
         */
        @NonNull
        public Builder setEncodingBitrate(int encodingBitrate) {
            this.encodingBitrate = encodingBitrate;
            return this;
        }

        /**
         * Sets encoder computational complexity value.
         *
         * @param encodingComplexity encoder computational complexity value.
         *                           Default value is 0.
         * @return current {@code Builder}.
         */
        @NonNull
        public Builder setEncodingComplexity(int encodingComplexity) {
            this.encodingComplexity = encodingComplexity;
            return this;
        }

        /**
         * Sets recognition antimat utility.
         *
         * @param disableAntimat If true will be used text without antimat.
         *                       Default value is "false".
         * @return current {@code Builder}.
         */
        @NonNull
        public Builder setDisableAntimat(boolean disableAntimat) {
            this.disableAntimat = disableAntimat;
            return this;
        }

        /**
         * Enables VAD (Voice activity detection).
         *
         * @param vadEnabled if true automatically stops recognition session after a complete sentence is recognised.
         *                   Default value is "true".
         * @return current {@code Builder}.
         */
        @NonNull
        public Builder setVadEnabled(boolean vadEnabled) {
            this.vadEnabled = vadEnabled;
            return this;
        }

        /**
         * Sets silence duration between utterances. It is meaningful when setFinishAfterFirstUtterance is set to false.
         *
         * @param timeout time delay. Default value is "0".
         * @param unit    time delay unit.
         * @return current {@code Builder}.
         */
        @NonNull
        public Builder setSilenceBetweenUtterances(long timeout, @NonNull TimeUnit unit) {
            this.silenceBetweenUtterancesMs = TimeUnit.MILLISECONDS.convert(timeout, unit);
            return this;
        }

        /**
         * Enables automatic punctuation in utterances.
         *
         * @param enablePunctuation if true, enables automatic punctuation so that the recognition results include additional punctuation symbols
         *                          Default value is "true".
         * @return current {@code Builder}.
         */
        @NonNull
        public Builder setEnablePunctuation(boolean enablePunctuation) {
            this.enablePunctuation = enablePunctuation;
            return this;
        }

        /**
         * Sets the audio source from which the speech data is recognized.
         *
         * @param audioSource audio source.
         * @return current {@code Builder}.
         */
        @NonNull
        public Builder setAudioSource(@NonNull AudioSource audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        /**
         * Sets if speech should be analyzed for biometry purposes.
         *
         * @param requestBiometry if speech should be analyzed for biometry purposes.
         *                        Default value is "false".
         * @return current {@code Builder}.
         */
        @NonNull
        public Builder setRequestBiometry(boolean requestBiometry) {
            this.requestBiometry = requestBiometry;
            return this;
        }

        /**
         * Sets if music recognition is allowed or not.
         *
         * @param enableMusicRecognition if music recognition should be be allowed or not.
         *                               Default value is "false".
         * @return current {@code Builder}.
         */
        @NonNull
        public Builder setEnableMusicRecognition(boolean enableMusicRecognition) {
            this.enableMusicRecognition = enableMusicRecognition;
            return this;
        }

        /**
         * Sets a UniProxySession class to send metrics and messages.
         *
         * @param session object with callbacks for sending events from the recognition process.
         * @return current {@code Builder}.
         */
        @NonNull
        public Builder setUniProxySession(UniProxySession session) {
            // Null is accepted and leaves the recognizer without a session, even though the
            // constructor parameter is marked @NonNull.
            this.session = session;
            return this;
        }

        /**
         * Sets new energy in energy math algorithm.
         *
         * @param newEnergyWeight energy percent from 0 to 1.
         *                        Default value is "0.9".
         * @return current {@code Builder}.
         */
        @NonNull
        public Builder setNewEnergyWeight(float newEnergyWeight) {
            this.newEnergyWeight = newEnergyWeight;
            return this;
        }

        /**
         * Sets the duration for which the server must reply
         * to connection request before recording starts.
         * If the server does not respond during the specified period,
         * the recording will not be started.
         *
         * @param timeout the duration
         * @param unit    the time unit
         * @return current {@code Builder}.
         */
        @NonNull
        public Builder setReachabilityTimeout(long timeout, @NonNull TimeUnit unit) {
            this.reachabilityTimeoutMs = TimeUnit.MILLISECONDS.convert(timeout, unit);
            return this;
        }

        /**
         * Sets if platform recognizer should be used or not.
         *
         * @param usePlatformRecognizer if platform recognition should be used or not.
         *                              Default value is "false".
         * @return current {@code Builder}.
         */
        @NonNull
        public Builder setUsePlatformRecognizer(boolean usePlatformRecognizer) {
            this.usePlatformRecognizer = usePlatformRecognizer;
            return this;
        }

        /**
         * Creates an instance of {@code OnlineRecognizer} defined by current {@code Builder}.
         *
         * @return created {@code OnlineRecognizer}.
         */
        @NonNull
        public OnlineRecognizer build() {
            // Each build creates a new recognizer with its own delegate from the current settings,
            // so one Builder can create several independent recognizers. Later setter calls do not
            // affect recognizers that were already built.
            return new OnlineRecognizer(recognizerListener,
                    audioSource,
                    language,
                    onlineModel,
                    finishAfterFirstUtterance,
                    recordingTimeoutMs,
                    inactiveTimeoutMs,
                    waitForResultTimeoutMs,
                    waitForConnection,
                    soundFormat,
                    encodingBitrate,
                    encodingComplexity,
                    disableAntimat,
                    vadEnabled,
                    silenceBetweenUtterancesMs,
                    enablePunctuation,
                    requestBiometry,
                    enableMusicRecognition,
                    grammar,
                    session,
                    newEnergyWeight,
                    reachabilityTimeoutMs,
                    usePlatformRecognizer,
                    enableManualPunctuation);
        }

        @Override
        public String toString() {
            return "OnlineRecognizer.Builder{" +
                    "language=" + language +
                    ", onlineModel=" + onlineModel +
                    ", finishAfterFirstUtterance=" + finishAfterFirstUtterance +
                    ", recordingTimeout=" + recordingTimeoutMs +
                    ", inactiveTimeout=" + inactiveTimeoutMs +
                    ", waitForResultTimeout=" + waitForResultTimeoutMs +
                    ", waitForConnection=" + waitForConnection +
                    ", recognizerListener=" + recognizerListener +
                    ", audioSource=" + audioSource +
                    ", soundFormat=" + soundFormat +
                    ", encodingBitrate=" + encodingBitrate +
                    ", encodingComplexity=" + encodingComplexity +
                    ", disableAntimat=" + disableAntimat +
                    ", vadEnabled=" + vadEnabled +
                    ", silenceBetweenUtterancesMs=" + silenceBetweenUtterancesMs +
                    ", enablePunctuation=" + enablePunctuation +
                    ", requestBiometry=" + requestBiometry +
                    ", enableMusicRecognition=" + enableMusicRecognition +
                    ", grammar=" + grammar +
                    ", session='" + session + "'" +
                    ", newEnergyWeight=" + newEnergyWeight +
                    ", reachabilityTimeoutMs=" + reachabilityTimeoutMs +
                    ", usePlatformRecognizer=" + usePlatformRecognizer +
                    '}';
        }
    }

    /**
     * The abstraction used by the constructor to produce its one delegate, given the audio adapter
     * and a weak back-reference to the wrapper.
     */
    private interface RecognizerCreator {
        @NonNull
        Recognizer create(@NonNull AudioSourceJniAdapter audioSourceAdapter,
                          @NonNull WeakReference<Recognizer> recognizerRef);
    }
}

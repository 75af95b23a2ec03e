/*
 * Part of the engine stand-in (see Engine): the native online recognizer behind RecognizerJniImpl
 * (see ShadowRecognizerJniImpl for its options). All of its work runs on one worker thread; every
 * event reaches the app through RecognizerListenerJniAdapter's ...Internal methods.
 *
 * prepare watches reachability (NetworkReachabilityHelper) and opens the service connection.
 * startRecording checks the network (ERROR_NETWORK, or with waitForConnection waits up to
 * reachabilityTimeoutMs for it and for the service), sends {"type":"recognize", options,
 * "platform":{PlatformInfoHelper's info}} and subscribes to the audio. Chunks go to the service
 * one at a time: the next is taken once the service has answered the last with its reading so
 * far, which becomes a partial result when it changed; when the audio ends, what was received is
 * heard out first. Each chunk gives its power (RMS 0..1,
 * weighted by newEnergyWeight); a chunk above 1 % of full scale is speech, 500 ms below it after
 * speech ends it. Stop (stopRecording, the audio ending, VAD with finishAfterFirstUtterance, no
 * speech within inactiveTimeoutMs of audio, audio past recordingTimeoutMs) → recording done and
 * {"type":"end"}; the service's final reading → final partial results and recognition done, or its
 * error; no answer within waitForResultTimeoutMs → ERROR_NETWORK. Cancel reports nothing more.
 */
package ru.yandex.speechkit.internal;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import ru.yandex.speechkit.Recognition;
import ru.yandex.speechkit.RecognitionHypothesis;
import ru.yandex.speechkit.RecognitionWord;

final class EngineRecognizer implements NativeAudio.Listener, ShadowNetworkReachabilityHelper.Listener {
    static final double SPEECH_RMS = 0.01;
    static final long SPEECH_END_MS = 500;
    private static final long POLL_MS = 20;

    private enum State { IDLE, STARTING, RECORDING, WAITING }

    /** What OnlineRecognizer passes, in its order. */
    static final class Options {
        long audioSource;
        long listener;
        String language;
        String model;
        boolean finishAfterFirstUtterance;
        long recordingTimeoutMs;
        long inactiveTimeoutMs;
        long waitForResultTimeoutMs;
        boolean waitForConnection;
        String soundFormat;
        int encodingBitrate;
        int encodingComplexity;
        boolean disableAntimat;
        boolean vadEnabled;
        long silenceBetweenUtterancesMs;
        boolean enablePunctuation;
        boolean requestBiometry;
        boolean enableMusicRecognition;
        String grammar;
        long session;
        float newEnergyWeight;
        long reachabilityTimeoutMs;
        boolean enableManualPunctuation;
    }

    private final Options options;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            final Thread thread = new Thread(r, "EngineRecognizer");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Object lock = new Object();
    private int run;

    // Worker-thread state.
    private State state = State.IDLE;
    private int myRun;
    private NetworkReachabilityHelper reachability;
    private ServiceConnection connection;
    private NativeAudio.Source source;
    private final ArrayDeque<byte[]> pending = new ArrayDeque<>();
    private boolean awaitingAnswer;
    private long sentChunks;
    private long answeredChunks;
    private boolean begun;
    private boolean sourceEnded;
    private long audioMs;
    private double power;
    private boolean inSpeech;
    private boolean heardSpeech;
    private long quietMs;
    private String lastPartial;

    EngineRecognizer(Options options) {
        this.options = options;
    }

    // Calls from the Java side.

    void prepare() {
        post(new Runnable() {
            @Override
            public void run() {
                doPrepare();
            }
        });
    }

    void startRecording() {
        final int r;
        synchronized (lock) {
            r = ++run;
        }
        post(new Runnable() {
            @Override
            public void run() {
                doStart(r);
            }
        });
    }

    void stopRecording() {
        post(new Runnable() {
            @Override
            public void run() {
                if (state == State.RECORDING) {
                    stop(true);
                } else if (state == State.STARTING) {
                    finishRun();
                }
            }
        });
    }

    void cancel() {
        synchronized (lock) {
            run++;
        }
        post(new Runnable() {
            @Override
            public void run() {
                finishRun();
            }
        });
    }

    void destroy() {
        cancel();
        post(new Runnable() {
            @Override
            public void run() {
                if (reachability != null) {
                    reachability.stop(Engine.context);
                    reachability = null;
                }
                worker.shutdown();
            }
        });
    }

    private void post(Runnable task) {
        try {
            worker.execute(task);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            SKLog.e("The recognizer is destroyed");
        }
    }

    private void schedule(Runnable task, long delayMs) {
        try {
            worker.schedule(task, delayMs, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
        }
    }

    // Reports go to the listener binding only while their run is the current one.

    private interface Report {
        void to(RecognizerListenerJniAdapter listener);
    }

    private void report(Report report) {
        synchronized (lock) {
            final Object listener = Engine.get(options.listener);
            if (myRun == run && listener instanceof RecognizerListenerJniAdapter) {
                report.to((RecognizerListenerJniAdapter) listener);
            }
        }
    }

    private void fail(final int code, final String message) {
        report(new Report() {
            @Override
            public void to(RecognizerListenerJniAdapter listener) {
                listener.onErrorInternal(new ru.yandex.speechkit.Error(code, message));
            }
        });
        finishRun();
    }

    // The worker's side.

    private void doPrepare() {
        if (reachability == null && Engine.context != null) {
            reachability = new NetworkReachabilityHelper(Engine.register(this));
            reachability.start(Engine.context);
        }
        if (Engine.hasApiKey() && connection == null) {
            openConnection();
        }
    }

    private void openConnection() {
        final ServiceConnection[] self = new ServiceConnection[1];
        self[0] = new ServiceConnection(new ServiceConnection.Listener() {
            @Override
            public void onOpened() {
            }

            @Override
            public void onText(final String text) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (connection == self[0]) {
                            onServiceMessage(text);
                        }
                    }
                });
            }

            @Override
            public void onBinary(byte[] data) {
            }

            @Override
            public void onLost(final String reason) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (connection == self[0] && state != State.IDLE && state != State.STARTING) {
                            fail(ru.yandex.speechkit.Error.ERROR_NETWORK, "Connection to the service lost: " + reason);
                        }
                    }
                });
            }
        });
        connection = self[0];
        connection.open();
    }

    private void doStart(int r) {
        if (r != run) {
            return;
        }
        if (state != State.IDLE) {
            SKLog.e("Recognition is already running");
            return;
        }
        myRun = r;
        if (!Engine.hasApiKey()) {
            fail(ru.yandex.speechkit.Error.ERROR_INVALID_API_KEY, "Empty API key");
            return;
        }
        state = State.STARTING;
        doPrepare();
        // Counted in polls: under Robolectric the clock of instrumented code stands still.
        checkReady(r, options.reachabilityTimeoutMs / POLL_MS);
    }

    private void checkReady(final int r, final long pollsLeft) {
        if (r != myRun || state != State.STARTING) {
            return;
        }
        final NetworkState network = NetworkReachabilityHelper.getCurrentNetworkState(Engine.context);
        if (!network.isConnected && !options.waitForConnection) {
            fail(ru.yandex.speechkit.Error.ERROR_NETWORK, "No network: " + network.description);
            return;
        }
        if (network.isConnected) {
            if (connection == null || (connection.isLost() && options.waitForConnection)) {
                openConnection();
            } else if (connection.isLost()) {
                fail(ru.yandex.speechkit.Error.ERROR_NETWORK, "The service can't be reached");
                return;
            }
            if (connection.isOpened()) {
                begin();
                return;
            }
        }
        if (pollsLeft <= 0) {
            fail(ru.yandex.speechkit.Error.ERROR_NETWORK, network.isConnected
                    ? "The service did not answer in time" : "No network: " + network.description);
            return;
        }
        schedule(new Runnable() {
            @Override
            public void run() {
                checkReady(r, pollsLeft - 1);
            }
        }, POLL_MS);
    }

    private void begin() {
        source = Engine.get(options.audioSource);
        if (source == null) {
            fail(ru.yandex.speechkit.Error.ERROR_AUDIO_RECORDING, "No audio source");
            return;
        }
        if (!connection.sendText(startMessage().toString())) {
            fail(ru.yandex.speechkit.Error.ERROR_NETWORK, "The service can't be reached");
            return;
        }
        state = State.RECORDING;
        pending.clear();
        awaitingAnswer = false;
        sentChunks = 0;
        answeredChunks = 0;
        begun = false;
        sourceEnded = false;
        audioMs = 0;
        power = 0;
        inSpeech = false;
        heardSpeech = false;
        quietMs = 0;
        lastPartial = null;
        source.subscribe(this);
    }

    private JSONObject startMessage() {
        final JSONObject message = new JSONObject();
        try {
            message.put("type", "recognize").put("apiKey", Engine.apiKey).put("uuid", Engine.uuid)
                    .put("deviceId", Engine.deviceId).put("language", options.language).put("model", options.model)
                    .put("finishAfterFirstUtterance", options.finishAfterFirstUtterance)
                    .put("soundFormat", options.soundFormat).put("encodingBitrate", options.encodingBitrate)
                    .put("encodingComplexity", options.encodingComplexity)
                    .put("disableAntimat", options.disableAntimat).put("vadEnabled", options.vadEnabled)
                    .put("silenceBetweenUtterancesMs", options.silenceBetweenUtterancesMs)
                    .put("enablePunctuation", options.enablePunctuation)
                    .put("enableManualPunctuation", options.enableManualPunctuation)
                    .put("requestBiometry", options.requestBiometry)
                    .put("enableMusicRecognition", options.enableMusicRecognition)
                    .put("grammar", options.grammar).put("session", options.session)
                    .put("sampleRate", source.sampleRate())
                    .put("platform", platformInfo());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return message;
    }

    static JSONObject platformInfo() throws JSONException {
        final Context context = Engine.context;
        final JSONObject info = new JSONObject();
        try {
            final int[] screen = PlatformInfoHelper.getScreenMetrics(context);
            final double[] location = PlatformInfoHelper.getLocation(context);
            info.put("appName", PlatformInfoHelper.getAppName(context))
                    .put("appVersion", PlatformInfoHelper.getAppVersion(context))
                    .put("appId", PlatformInfoHelper.getAppId(context))
                    .put("deviceModel", PlatformInfoHelper.getDeviceModel())
                    .put("deviceManufacturer", PlatformInfoHelper.getDeviceManufacturer())
                    .put("osVersion", PlatformInfoHelper.getOSVersion())
                    .put("screen", new JSONArray().put(screen[0]).put(screen[1]))
                    .put("locale", PlatformInfoHelper.getLocale())
                    .put("location", new JSONArray().put(location[0]).put(location[1]))
                    .put("appDirectory", PlatformInfoHelper.getAppDirectory(context))
                    .put("timezone", PlatformInfoHelper.getOlsonDbTimezoneName());
        } catch (RuntimeException e) {
            SKLog.e("Platform info is incomplete: " + e);
        }
        return info;
    }

    // Audio, from the source's thread.

    @Override
    public void onStarted() {
        post(new Runnable() {
            @Override
            public void run() {
                if (state == State.RECORDING && !begun) {
                    begun = true;
                    report(new Report() {
                        @Override
                        public void to(RecognizerListenerJniAdapter listener) {
                            listener.onRecordingBeginInternal();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onStopped() {
        post(new Runnable() {
            @Override
            public void run() {
                if (state == State.RECORDING) {
                    sourceEnded = true;
                    pump();
                }
            }
        });
    }

    @Override
    public void onError(final int code, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                if (state == State.RECORDING) {
                    fail(code, message);
                }
            }
        });
    }

    @Override
    public void onData(final byte[] pcm) {
        post(new Runnable() {
            @Override
            public void run() {
                if (state == State.RECORDING) {
                    pending.add(pcm);
                    pump();
                }
            }
        });
    }

    private void pump() {
        while (state == State.RECORDING && !awaitingAnswer && !pending.isEmpty()) {
            final byte[] pcm = pending.poll();
            if (!connection.sendData(pcm)) {
                fail(ru.yandex.speechkit.Error.ERROR_NETWORK, "The service can't be reached");
                return;
            }
            awaitingAnswer = true;
            final int r = myRun;
            final long chunk = ++sentChunks;
            schedule(new Runnable() {
                @Override
                public void run() {
                    if (r == myRun && state == State.RECORDING && answeredChunks < chunk) {
                        fail(ru.yandex.speechkit.Error.ERROR_NETWORK, "The service did not answer in time");
                    }
                }
            }, options.waitForResultTimeoutMs);
            listen(pcm);
        }
        // The audio has ended: once all of it has been heard and answered, recording is done.
        if (state == State.RECORDING && sourceEnded && pending.isEmpty() && !awaitingAnswer) {
            stop(false);
        }
    }

    /** Power, VAD and the timeouts for one chunk. */
    private void listen(byte[] pcm) {
        final long ms = pcm.length / 2 * 1000L / Math.max(1, source.sampleRate());
        audioMs += ms;
        final double rms = ToneAlphabet.rms(pcm, 0, pcm.length);
        power = options.newEnergyWeight * rms + (1 - options.newEnergyWeight) * power;
        final float reported = (float) Math.min(1, power);
        report(new Report() {
            @Override
            public void to(RecognizerListenerJniAdapter listener) {
                listener.onPowerUpdatedInternal(reported);
            }
        });
        if (rms > SPEECH_RMS) {
            quietMs = 0;
            if (!inSpeech) {
                inSpeech = true;
                heardSpeech = true;
                if (options.vadEnabled) {
                    report(new Report() {
                        @Override
                        public void to(RecognizerListenerJniAdapter listener) {
                            listener.onSpeechDetectedInternal();
                        }
                    });
                }
            }
        } else if (inSpeech) {
            quietMs += ms;
            if (quietMs >= SPEECH_END_MS) {
                inSpeech = false;
                if (options.vadEnabled) {
                    report(new Report() {
                        @Override
                        public void to(RecognizerListenerJniAdapter listener) {
                            listener.onSpeechEndsInternal();
                        }
                    });
                    if (options.finishAfterFirstUtterance) {
                        stop(false);
                        return;
                    }
                }
            }
        }
        if ((!heardSpeech && audioMs >= options.inactiveTimeoutMs) || audioMs >= options.recordingTimeoutMs) {
            stop(false);
        }
    }

    /** Ends the recording; with flush, audio already received but not yet sent goes too. */
    private void stop(boolean flush) {
        state = State.WAITING;
        source.unsubscribe(this);
        while (flush && !pending.isEmpty()) {
            connection.sendData(pending.poll());
        }
        pending.clear();
        report(new Report() {
            @Override
            public void to(RecognizerListenerJniAdapter listener) {
                listener.onRecordingDoneInternal();
            }
        });
        if (!connection.sendText("{\"type\":\"end\"}")) {
            fail(ru.yandex.speechkit.Error.ERROR_NETWORK, "The service can't be reached");
            return;
        }
        final int r = myRun;
        schedule(new Runnable() {
            @Override
            public void run() {
                if (r == myRun && state == State.WAITING) {
                    fail(ru.yandex.speechkit.Error.ERROR_NETWORK, "No answer from the service in time");
                }
            }
        }, options.waitForResultTimeoutMs);
    }

    private void onServiceMessage(String text) {
        try {
            final JSONObject message = new JSONObject(text);
            final String type = message.optString("type");
            if ("error".equals(type) && (state == State.RECORDING || state == State.WAITING)) {
                fail(message.optInt("code", ru.yandex.speechkit.Error.ERROR_SERVER), message.optString("message"));
            } else if ("partial".equals(type) && state == State.RECORDING) {
                awaitingAnswer = false;
                answeredChunks++;
                final Recognition recognition = recognition(message);
                final String best = recognition.getBestResultText();
                if (!best.isEmpty() && !best.equals(lastPartial)) {
                    lastPartial = best;
                    partialResults(recognition, false);
                }
                pump();
            } else if ("result".equals(type) && state == State.WAITING) {
                partialResults(recognition(message), true);
                report(new Report() {
                    @Override
                    public void to(RecognizerListenerJniAdapter listener) {
                        listener.onRecognitionDoneInternal();
                    }
                });
                finishRun();
            }
        } catch (JSONException | ReflectiveOperationException e) {
            fail(ru.yandex.speechkit.Error.ERROR_SERVER, "Bad answer from the service: " + e);
        }
    }

    private void partialResults(final Recognition recognition, final boolean last) {
        report(new Report() {
            @Override
            public void to(RecognizerListenerJniAdapter listener) {
                listener.onPartialResultsInternal(recognition, last);
            }
        });
    }

    /** Builds the results as native code does: the private constructor, then addWords. */
    static Recognition recognition(JSONObject message) throws JSONException, ReflectiveOperationException {
        final Constructor<RecognitionHypothesis> create =
                RecognitionHypothesis.class.getDeclaredConstructor(String.class, float.class);
        create.setAccessible(true);
        final Method addWords = RecognitionHypothesis.class.getDeclaredMethod("addWords", RecognitionWord[].class);
        addWords.setAccessible(true);
        final JSONArray array = message.getJSONArray("hypotheses");
        final RecognitionHypothesis[] hypotheses = new RecognitionHypothesis[array.length()];
        for (int i = 0; i < array.length(); i++) {
            final String text = array.getJSONObject(i).getString("text");
            final float confidence = (float) array.getJSONObject(i).getDouble("confidence");
            hypotheses[i] = create.newInstance(text, confidence);
            final String[] parts = text.split(" ");
            final RecognitionWord[] words = new RecognitionWord[parts.length];
            for (int w = 0; w < parts.length; w++) {
                words[w] = new RecognitionWord(parts[w], confidence);
            }
            addWords.invoke(hypotheses[i], (Object) words);
        }
        return new Recognition(hypotheses, message.optString("requestId"), null);
    }

    /** Back to idle: off the audio, the connection closed (one per request). */
    private void finishRun() {
        if (source != null) {
            source.unsubscribe(this);
            source = null;
        }
        pending.clear();
        if (connection != null) {
            connection.close();
            connection = null;
        }
        state = State.IDLE;
    }

    // Reachability, reported by NetworkReachabilityHelper.

    @Override
    public void onReachabilityChanged(final boolean connected, final String description) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!connected && (state == State.RECORDING || state == State.WAITING)) {
                    fail(ru.yandex.speechkit.Error.ERROR_NETWORK, "Network lost: " + description);
                }
            }
        });
    }
}

/*
 * Part of the engine stand-in (see Engine): the native voice biometry requests behind
 * RegistrationRequestJniImpl and IdentificationRequestJniImpl (see their shadows). All of its work
 * runs on one worker thread; every event reaches the app through RegistrationListenerJniAdapter's
 * or IdentificationListenerJniAdapter's methods, as native code would call them.
 *
 * start checks the API key (ERROR_INVALID_API_KEY) and the network (ERROR_NETWORK), opens a
 * connection to the service (BiometryService), sends {"type":"register","speaker","group",...} or
 * {"type":"identify","group",...}, subscribes to the request's audio source and reports that
 * recording started. The audio streams to the service until stopRecording or the source stopping;
 * then recording stopped is reported and {"type":"end"} sent. The service's answer gives
 * registration done or the identified speaker, or its error (ERROR_BIOMETRY when no voice was
 * heard or no speaker of the group is registered). No connection or answer within 5 s, or a lost
 * connection → ERROR_NETWORK. Cancel reports nothing more. The session is carried in the request
 * and ignored by the service stand-in.
 */
package ru.yandex.speechkit.internal;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.yandex.speechkit.Error;

final class EngineVoiceRequest implements NativeAudio.Listener {
    static final long TIMEOUT_MS = 5000;

    private enum State { IDLE, STARTING, RECORDING, WAITING }

    private final long session;
    private final long audioSource;
    private final long listener;
    /** The speaker to register, or null for identification. */
    private final String speaker;
    private final String group;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread thread = new Thread(r, "EngineVoiceRequest");
        thread.setDaemon(true);
        return thread;
    });
    private final Object lock = new Object();
    private int run;

    // Worker-thread state.
    private State state = State.IDLE;
    private int myRun;
    private ServiceConnection connection;
    private NativeAudio.Source source;

    EngineVoiceRequest(long session, long audioSource, long listener, String speaker, String group) {
        BiometryService.register();
        this.session = session;
        this.audioSource = audioSource;
        this.listener = listener;
        this.speaker = speaker;
        this.group = group;
    }

    // Calls from the Java side.

    void start() {
        final int r;
        synchronized (lock) {
            r = ++run;
        }
        post(() -> doStart(r));
    }

    void stopRecording() {
        post(() -> {
            if (state == State.RECORDING) {
                stop();
            } else if (state == State.STARTING) {
                SKLog.e("Recording stopped before it started");
                finishRun();
            }
        });
    }

    void cancel() {
        synchronized (lock) {
            run++;
        }
        post(this::finishRun);
    }

    void destroy() {
        cancel();
        post(worker::shutdown);
    }

    private void post(Runnable task) {
        try {
            worker.execute(task);
        } catch (RejectedExecutionException e) {
            SKLog.e("The biometry request is destroyed");
        }
    }

    private void schedule(Runnable task) {
        try {
            worker.schedule(task, TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
        }
    }

    // Reports, to the listener binding only while their run is the current one.

    private static final int STARTED = 0;
    private static final int STOPPED = 1;
    private static final int DONE = 2;

    private void report(int event, String identified) {
        synchronized (lock) {
            if (myRun != run) {
                return;
            }
            final Object binding = Engine.get(listener);
            if (binding instanceof RegistrationListenerJniAdapter) {
                final RegistrationListenerJniAdapter l = (RegistrationListenerJniAdapter) binding;
                if (event == STARTED) {
                    l.onRegistrationStartRecordingInternal();
                } else if (event == STOPPED) {
                    l.onRegistrationStopRecordingInternal();
                } else {
                    l.onRegistrationDoneInternal();
                }
            } else if (binding instanceof IdentificationListenerJniAdapter) {
                final IdentificationListenerJniAdapter l = (IdentificationListenerJniAdapter) binding;
                if (event == STARTED) {
                    l.onIdentificationStartRecording();
                } else if (event == STOPPED) {
                    l.onIdentificationStopRecording();
                } else {
                    l.onIdentificationDoneInternal(identified);
                }
            }
        }
    }

    private void fail(int code, String message) {
        synchronized (lock) {
            final Object binding = Engine.get(listener);
            if (myRun == run) {
                final Error error = new Error(code, message);
                if (binding instanceof RegistrationListenerJniAdapter) {
                    ((RegistrationListenerJniAdapter) binding).onRegistrationErrorInternal(error);
                } else if (binding instanceof IdentificationListenerJniAdapter) {
                    ((IdentificationListenerJniAdapter) binding).onIdentificationErrorInternal(error);
                }
            }
        }
        finishRun();
    }

    // The worker's side.

    private void doStart(final int r) {
        if (r != run) {
            return;
        }
        if (state != State.IDLE) {
            SKLog.e("The biometry request is already running");
            return;
        }
        myRun = r;
        if (!Engine.hasApiKey()) {
            fail(Error.ERROR_INVALID_API_KEY, "Empty API key");
            return;
        }
        if (Engine.context != null && !NetworkReachabilityHelper.getCurrentNetworkState(Engine.context).isConnected) {
            fail(Error.ERROR_NETWORK, "No network");
            return;
        }
        source = Engine.get(audioSource);
        if (source == null) {
            fail(Error.ERROR_AUDIO_RECORDING, "No audio source");
            return;
        }
        state = State.STARTING;
        final ServiceConnection[] self = new ServiceConnection[1];
        self[0] = new ServiceConnection(new ServiceConnection.Listener() {
            @Override
            public void onOpened() {
                post(() -> {
                    if (connection == self[0] && state == State.STARTING) {
                        begin();
                    }
                });
            }

            @Override
            public void onText(final String text) {
                post(() -> {
                    if (connection == self[0]) {
                        onAnswer(text);
                    }
                });
            }

            @Override
            public void onBinary(byte[] data) {
            }

            @Override
            public void onLost(final String reason) {
                post(() -> {
                    if (connection == self[0] && state != State.IDLE) {
                        fail(Error.ERROR_NETWORK, "Connection to the service lost: " + reason);
                    }
                });
            }
        });
        connection = self[0];
        connection.open();
        schedule(() -> {
            if (myRun == r && state == State.STARTING) {
                fail(Error.ERROR_NETWORK, "The service can't be reached");
            }
        });
    }

    private void begin() {
        final JSONObject request = new JSONObject();
        try {
            request.put("type", speaker != null ? BiometryService.REGISTER : BiometryService.IDENTIFY)
                    .put("group", group).put("apiKey", Engine.apiKey).put("uuid", Engine.uuid)
                    .put("deviceId", Engine.deviceId).put("session", session)
                    .put("sampleRate", source.sampleRate()).put("platform", EngineRecognizer.platformInfo());
            if (speaker != null) {
                request.put("speaker", speaker);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (!connection.sendText(request.toString())) {
            fail(Error.ERROR_NETWORK, "The service can't be reached");
            return;
        }
        state = State.RECORDING;
        report(STARTED, null);
        source.subscribe(this);
    }

    private void stop() {
        state = State.WAITING;
        source.unsubscribe(this);
        report(STOPPED, null);
        if (!connection.sendText("{\"type\":\"end\"}")) {
            fail(Error.ERROR_NETWORK, "The service can't be reached");
            return;
        }
        final int r = myRun;
        schedule(() -> {
            if (myRun == r && state == State.WAITING) {
                fail(Error.ERROR_NETWORK, "No answer from the service in time");
            }
        });
    }

    private void onAnswer(String text) {
        if (state != State.RECORDING && state != State.WAITING) {
            return;
        }
        try {
            final JSONObject answer = new JSONObject(text);
            final String type = answer.optString("type");
            if ("error".equals(type)) {
                fail(answer.optInt("code", Error.ERROR_SERVER), answer.optString("message"));
            } else if (state == State.WAITING && ("registered".equals(type) || "identified".equals(type))) {
                report(DONE, answer.getString("speaker"));
                finishRun();
            }
        } catch (JSONException e) {
            fail(Error.ERROR_SERVER, "Bad answer from the service: " + e);
        }
    }

    /** Back to idle: off the audio, the connection closed (one per request). */
    private void finishRun() {
        if (source != null) {
            source.unsubscribe(this);
            source = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
        state = State.IDLE;
    }

    // Audio, from the source's thread.

    @Override
    public void onStarted() {
    }

    @Override
    public void onStopped() {
        post(() -> {
            if (state == State.RECORDING) {
                stop();
            }
        });
    }

    @Override
    public void onError(final int code, final String message) {
        post(() -> {
            if (state == State.RECORDING) {
                fail(code, message);
            }
        });
    }

    @Override
    public void onData(final byte[] pcm) {
        post(() -> {
            if (state == State.RECORDING && !connection.sendData(pcm)) {
                fail(Error.ERROR_NETWORK, "The service can't be reached");
            }
        });
    }
}

/*
 * Part of the engine stand-in (see Engine): the native online vocalizer behind VocalizerJniImpl
 * (see ShadowVocalizerJniImpl). All of its work runs on one worker thread; every event reaches the
 * app through VocalizerListenerJniAdapter's ...Internal methods, called by reflection as native
 * code would.
 *
 * Each text is one "synthesize" request to the service (SynthesisService), on its own connection;
 * texts are synthesized one after another. prepare opens the next request's connection ahead.
 * The audio that comes back is kept as the last synthesis; with autoPlay it is played as it
 * arrives, through SoundPlayerHelper with a SoundPlayerListenerJniAdapter whose handle names this
 * vocalizer's player listener. The player is fed in 40 ms buffers at the pace it plays, 120 ms
 * ahead (an AudioTrack would block the writer; under Robolectric it doesn't), so what plays can
 * still be stopped. play() plays the last synthesis (or the one under way). APPEND queues a text
 * after what is synthesized and played; INTERRUPT first cancels both. Empty text →
 * ERROR_NO_TEXT_TO_SYNTHESIZE, empty API key → ERROR_INVALID_API_KEY, no network, a lost
 * connection, no answer within requestTimeoutMs or a gap in the audio over chunkTimeoutMs →
 * ERROR_NETWORK, the service's errors as they come. Cancel stops synthesis and playback and
 * reports nothing more. Language, voice, emotion, quality, sound format and session travel in the
 * request and are ignored by the service stand-in (audio always comes back as PCM).
 */
package ru.yandex.speechkit.internal;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.SoundBuffer;
import ru.yandex.speechkit.SoundFormat;
import ru.yandex.speechkit.SoundInfo;
import ru.yandex.speechkit.TextSynthesizingMode;

final class EngineVocalizer {
    private static final long FEED_MS = 40;
    private static final int LEAD_CHUNKS = 3;

    /** What OnlineVocalizer passes, in its order. */
    static final class Options {
        long listener;
        String language;
        String voice;
        String emotion;
        float speed;
        String soundFormat;
        boolean autoPlay;
        String quality;
        float volume;
        long session;
        long requestTimeoutMs;
        long chunkTimeoutMs;
    }

    private final Options options;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread thread = new Thread(r, "EngineVocalizer");
        thread.setDaemon(true);
        return thread;
    });
    private final Object lock = new Object();
    private int epoch;
    private final long playerHandle;

    // Worker-thread state.
    private final ArrayDeque<Job> jobs = new ArrayDeque<>();
    private Job current;
    private Exchange spare;
    private byte[] lastSynthesis;
    private SoundInfo lastFormat;
    private SoundPlayerHelper player;
    private SoundInfo playerFormat;
    private final ArrayDeque<Chunk> toPlay = new ArrayDeque<>();
    private int producers;
    private boolean playing;
    private boolean allSent;
    private boolean feedScheduled;
    private boolean ticking;
    private int playEpoch;

    EngineVocalizer(Options options) {
        this.options = options;
        SynthesisService.register();
        playerHandle = Engine.register(new PlayerListener());
    }

    /** One text to synthesize. */
    private static final class Job {
        final String text;
        final int epoch;
        boolean play;
        Exchange exchange;
        SoundInfo format;
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        boolean answered;
        int messages;

        Job(String text, int epoch, boolean play) {
            this.text = text;
            this.epoch = epoch;
            this.play = play;
        }
    }

    private static final class Chunk {
        final byte[] pcm;
        final SoundInfo format;
        final int epoch;

        Chunk(byte[] pcm, SoundInfo format, int epoch) {
            this.pcm = pcm;
            this.format = format;
            this.epoch = epoch;
        }
    }

    // Calls from the Java side.

    void prepare() {
        post(() -> {
            if (Engine.hasApiKey() && (spare == null || spare.connection.isLost())) {
                spare = new Exchange();
                spare.connection.open();
            }
        });
    }

    void synthesize(final String text, final int mode) {
        final boolean interrupt = mode == TextSynthesizingMode.INTERRUPT.ordinal();
        final int callEpoch = interrupt ? bump() : epoch();
        post(() -> {
            if (interrupt) {
                stopAll();
            }
            if (!Engine.hasApiKey()) {
                report(callEpoch, "onVocalizerErrorInternal", new Error(Error.ERROR_INVALID_API_KEY, "Empty API key"));
            } else if (text == null || text.trim().isEmpty()) {
                report(callEpoch, "onVocalizerErrorInternal",
                        new Error(Error.ERROR_NO_TEXT_TO_SYNTHESIZE, "No text to synthesize"));
            } else {
                jobs.add(new Job(text, callEpoch, options.autoPlay));
                if (options.autoPlay) {
                    producers++;
                }
                nextJob();
            }
        });
    }

    void play() {
        final int callEpoch = epoch();
        post(() -> {
            if (current != null && current.epoch == callEpoch) {
                if (!current.play) {
                    current.play = true;
                    producers++;
                    enqueue(current.audio.toByteArray(), current.format, callEpoch);
                }
            } else if (lastSynthesis != null) {
                enqueue(lastSynthesis, lastFormat, callEpoch);
            } else {
                SKLog.e("Nothing has been synthesized to play");
            }
        });
    }

    void cancel() {
        bump();
        post(this::stopAll);
    }

    void destroy() {
        bump();
        post(() -> {
            stopAll();
            if (spare != null) {
                spare.connection.close();
                spare = null;
            }
            if (player != null) {
                player.releaseAudioTrack();
                player = null;
            }
            Engine.release(playerHandle);
            worker.shutdown();
        });
    }

    private int epoch() {
        synchronized (lock) {
            return epoch;
        }
    }

    private int bump() {
        synchronized (lock) {
            return ++epoch;
        }
    }

    private void post(Runnable task) {
        try {
            worker.execute(task);
        } catch (RejectedExecutionException e) {
            SKLog.e("The vocalizer is destroyed");
        }
    }

    private void schedule(Runnable task, long delayMs) {
        try {
            worker.schedule(task, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /** Calls the listener binding's method, as native code does, while callEpoch is still current. */
    private void report(int callEpoch, String method, Object... args) {
        synchronized (lock) {
            final Object listener = Engine.get(options.listener);
            if (callEpoch != epoch || !(listener instanceof VocalizerListenerJniAdapter)) {
                return;
            }
            try {
                final Class<?>[] types = new Class<?>[args.length];
                for (int i = 0; i < args.length; i++) {
                    types[i] = args[i].getClass();
                }
                final Method m = VocalizerListenerJniAdapter.class.getDeclaredMethod(method, types);
                m.setAccessible(true);
                m.invoke(listener, args);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    // Synthesis.

    private void nextJob() {
        if (current != null || jobs.isEmpty()) {
            return;
        }
        final Job job = jobs.poll();
        current = job;
        if (Engine.context != null && !NetworkReachabilityHelper.getCurrentNetworkState(Engine.context).isConnected) {
            fail(job, Error.ERROR_NETWORK, "No network");
            return;
        }
        if (spare != null && !spare.connection.isLost()) {
            job.exchange = spare;
            spare = null;
        } else {
            if (spare != null) {
                spare.connection.close();
                spare = null;
            }
            job.exchange = new Exchange();
            job.exchange.connection.open();
        }
        job.exchange.job = job;
        if (job.exchange.opened) {
            sendRequest(job);
        }
        schedule(() -> {
            if (current == job && !job.answered) {
                fail(job, Error.ERROR_NETWORK, "No answer from the service in time");
            }
        }, options.requestTimeoutMs);
    }

    private void sendRequest(Job job) {
        final JSONObject request = new JSONObject();
        try {
            request.put("type", SynthesisService.TYPE).put("text", job.text).put("apiKey", Engine.apiKey)
                    .put("uuid", Engine.uuid).put("deviceId", Engine.deviceId).put("language", options.language)
                    .put("voice", options.voice).put("emotion", options.emotion).put("speed", options.speed)
                    .put("volume", options.volume).put("format", options.soundFormat)
                    .put("quality", options.quality).put("session", options.session)
                    .put("platform", EngineRecognizer.platformInfo());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (!job.exchange.connection.sendText(request.toString())) {
            fail(job, Error.ERROR_NETWORK, "The service can't be reached");
        }
    }

    private void onMessage(Job job, String text) {
        job.answered = true;
        heard(job);
        try {
            final JSONObject message = new JSONObject(text);
            final String type = message.optString("type");
            if ("audio".equals(type)) {
                job.format = new SoundInfo(SoundFormat.PCM, message.getInt("channels"),
                        message.getInt("sampleRate"), message.getInt("sampleSize"));
            } else if ("error".equals(type)) {
                fail(job, message.optInt("code", Error.ERROR_SERVER), message.optString("message"));
            } else if ("done".equals(type)) {
                finish(job);
            }
        } catch (JSONException e) {
            fail(job, Error.ERROR_SERVER, "Bad answer from the service: " + e);
        }
    }

    private void onAudio(Job job, byte[] pcm) {
        job.answered = true;
        heard(job);
        if (job.format == null) {
            fail(job, Error.ERROR_SERVER, "Audio before its format");
            return;
        }
        job.audio.write(pcm, 0, pcm.length);
        if (job.play) {
            enqueue(pcm, job.format, job.epoch);
        }
    }

    /** Watches for a gap in the answer longer than chunkTimeoutMs. */
    private void heard(final Job job) {
        final int at = ++job.messages;
        schedule(() -> {
            if (current == job && job.messages == at) {
                fail(job, Error.ERROR_NETWORK, "The service stopped answering");
            }
        }, options.chunkTimeoutMs);
    }

    private void finish(Job job) {
        end(job);
        lastSynthesis = job.audio.toByteArray();
        lastFormat = job.format;
        report(job.epoch, "onSynthesisDoneInternal");
        kick();
        nextJob();
    }

    private void fail(Job job, int code, String message) {
        end(job);
        report(job.epoch, "onVocalizerErrorInternal", new Error(code, message));
        kick();
        nextJob();
    }

    private void end(Job job) {
        if (job.exchange != null) {
            job.exchange.connection.close();
        }
        if (job.play) {
            producers--;
        }
        current = null;
    }

    /** Stops synthesis and playback; nothing more is reported for them. */
    private void stopAll() {
        jobs.clear();
        if (current != null && current.exchange != null) {
            current.exchange.connection.close();
        }
        current = null;
        producers = 0;
        toPlay.clear();
        ticking = false;
        if (playing) {
            player.cancel();
            playing = false;
        }
    }

    // Playback.

    private void enqueue(byte[] pcm, SoundInfo format, int callEpoch) {
        if (pcm.length == 0 || format == null) {
            return;
        }
        final int frame = format.getChannelCount() * format.getSampleSize();
        final int step = Math.max(frame, (int) (format.getSampleRate() * FEED_MS / 1000) * frame);
        for (int offset = 0; offset < pcm.length; offset += step) {
            toPlay.add(new Chunk(Arrays.copyOfRange(pcm, offset, Math.min(pcm.length, offset + step)), format,
                    callEpoch));
        }
        allSent = false;
        kick();
    }

    private void kick() {
        if (!feedScheduled) {
            feed();
        }
    }

    /**
     * Hands the player what it will play next: LEAD_CHUNKS buffers when it starts, then one each
     * FEED_MS, the pace it plays at. (Time is the worker's schedule: under Robolectric, clock reads
     * in this package give the paused looper's time.)
     */
    private void feed() {
        feedScheduled = false;
        int budget = ticking ? 1 : LEAD_CHUNKS;
        while (budget > 0 && !toPlay.isEmpty()) {
            final Chunk chunk = toPlay.poll();
            if (chunk.epoch != epoch()) {
                continue;
            }
            ensurePlayer(chunk.format);
            if (!playing) {
                playing = true;
                playEpoch = chunk.epoch;
            }
            player.play(new SoundBuffer(chunk.pcm, chunk.format));
            budget--;
        }
        ticking = budget == 0;
        if (ticking) {
            feedScheduled = true;
            schedule(this::feed, FEED_MS);
        } else if (playing && producers == 0 && !allSent) {
            allSent = true;
            player.setAllSoundSent();
        }
    }

    private void ensurePlayer(SoundInfo format) {
        if (player != null && playerFormat.getSampleRate() == format.getSampleRate()
                && playerFormat.getChannelCount() == format.getChannelCount()
                && playerFormat.getSampleSize() == format.getSampleSize()) {
            return;
        }
        if (player != null) {
            player.cancel();
            player.releaseAudioTrack();
            playing = false;
        }
        playerFormat = format;
        player = new SoundPlayerHelper(new SoundPlayerListenerJniAdapter(playerHandle), format.getSampleRate(),
                format.getChannelCount(), format.getSampleSize());
    }

    /** What the player reports, through the handle its SoundPlayerListenerJniAdapter was given. */
    private final class PlayerListener implements SoundPlayerListener {
        @Override
        public void onPlayingBegin() {
            // Called by SoundPlayerHelper.play, on the worker.
            report(playEpoch, "onPlayingBeginInternal");
        }

        @Override
        public void onPlayingDone() {
            post(() -> {
                if (playing && allSent) {
                    playing = false;
                    // The player reports a beginning only after a cancel: ready it for the next.
                    player.cancel();
                    report(playEpoch, "onPlayingDoneInternal");
                }
            });
        }

        @Override
        public void onPlayerError(final int errorCode) {
            post(() -> {
                if (playing) {
                    playing = false;
                    toPlay.clear();
                    player.cancel();
                    report(playEpoch, "onVocalizerErrorInternal", new Error(errorCode, "Playback failed"));
                }
            });
        }
    }

    /** One connection to the service, for one request; its events go to the worker. */
    private final class Exchange implements ServiceConnection.Listener {
        final ServiceConnection connection = new ServiceConnection(this);
        Job job;
        boolean opened;

        private boolean live() {
            return job != null && current == job;
        }

        @Override
        public void onOpened() {
            post(() -> {
                opened = true;
                if (live()) {
                    sendRequest(job);
                }
            });
        }

        @Override
        public void onText(final String text) {
            post(() -> {
                if (live()) {
                    onMessage(job, text);
                }
            });
        }

        @Override
        public void onBinary(final byte[] data) {
            post(() -> {
                if (live()) {
                    onAudio(job, data);
                }
            });
        }

        @Override
        public void onLost(final String reason) {
            post(() -> {
                if (live()) {
                    fail(job, Error.ERROR_NETWORK, "Connection to the service lost: " + reason);
                } else if (spare == this) {
                    spare = null;
                }
            });
        }
    }
}

/*
 * Part of the engine stand-in (see Engine): stands in for the native offline phrase spotter behind
 * PhraseSpotterJniImpl. The stand-in's model format: the model path names a text file holding one
 * phrase per line. Prepare reads it (unreadable or empty gives ERROR_MODEL); start subscribes to the
 * native audio source (see NativeAudio) and reports started; the PCM it hears is decoded locally
 * with the tone alphabet (ToneAlphabet.Decoder), and a model phrase at the end of what was heard is
 * reported as spotted with a confidence from 0 to 100, once for each time it ends what was heard.
 * Stop unsubscribes. The logging flag is accepted and ignored.
 */
package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import ru.yandex.speechkit.Error;

/**
 * Each handle maps to one Spotter. Prepare loads the phrases once and keeps them. Start prepares
 * by itself, and a second start while listening does nothing. Callbacks to the listener run
 * outside the Spotter's lock, by reflection on the adapter's declared method with that name. If
 * the listener handle no longer resolves, the call is dropped.
 */
@Implements(PhraseSpotterJniImpl.class)
public class ShadowPhraseSpotterJniImpl {
    @Implementation
    protected long native_Create(long audioSourceImplPeer, long listenerPeer, String models, boolean enableLogging) {
        return Engine.register(new Spotter(audioSourceImplPeer, listenerPeer, models));
    }

    @Implementation
    protected void native_Destroy(long peer) {
        final Spotter spotter = Engine.get(peer);
        if (spotter != null) {
            spotter.stop();
        }
        Engine.release(peer);
    }

    @Implementation
    protected void native_Prepare(long nativeHandle) {
        final Spotter spotter = Engine.get(nativeHandle);
        if (spotter != null) {
            spotter.prepare();
        }
    }

    @Implementation
    protected void native_Start(long nativeHandle) {
        final Spotter spotter = Engine.get(nativeHandle);
        if (spotter != null) {
            spotter.start();
        }
    }

    @Implementation
    protected void native_Stop(long nativeHandle) {
        final Spotter spotter = Engine.get(nativeHandle);
        if (spotter != null) {
            spotter.stop();
        }
    }

    static final class Spotter implements NativeAudio.Listener {
        private final long audioHandle;
        private final long listenerHandle;
        private final String modelPath;
        private List<String> phrases;
        private ToneAlphabet.Decoder decoder;
        private boolean listening;
        private int spottedLength;

        Spotter(long audioHandle, long listenerHandle, String modelPath) {
            this.audioHandle = audioHandle;
            this.listenerHandle = listenerHandle;
            this.modelPath = modelPath;
        }

        synchronized boolean prepare() {
            if (phrases != null) {
                return true;
            }
            final List<String> read = new ArrayList<>();
            try {
                for (String line : Files.readAllLines(Paths.get(modelPath), StandardCharsets.UTF_8)) {
                    final String phrase = line.trim().toLowerCase().replaceAll("\\s+", " ");
                    if (!phrase.isEmpty()) {
                        read.add(phrase);
                    }
                }
            } catch (IOException | RuntimeException e) {
                read.clear();
            }
            if (read.isEmpty()) {
                call("onPhraseSpotterErrorInternal", new Error(Error.ERROR_MODEL, "Cannot read the model " + modelPath));
                return false;
            }
            phrases = read;
            return true;
        }

        void start() {
            final NativeAudio.Source source = Engine.get(audioHandle);
            synchronized (this) {
                if (listening || !prepare()) {
                    return;
                }
                if (source == null) {
                    call("onPhraseSpotterErrorInternal", new Error(Error.ERROR_AUDIO_RECORDING, "No audio source"));
                    return;
                }
                decoder = new ToneAlphabet.Decoder();
                spottedLength = 0;
                listening = true;
            }
            call("onPhraseSpotterStartedInternal");
            source.subscribe(this);
        }

        void stop() {
            synchronized (this) {
                listening = false;
            }
            final NativeAudio.Source source = Engine.get(audioHandle);
            if (source != null) {
                source.unsubscribe(this);
            }
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onError(int code, String message) {
            synchronized (this) {
                if (!listening) {
                    return;
                }
                listening = false;
            }
            call("onPhraseSpotterErrorInternal", new Error(code, message));
        }

        @Override
        public void onData(byte[] pcm) {
            String spotted = null;
            int confidence = 0;
            synchronized (this) {
                if (!listening) {
                    return;
                }
                decoder.feed(pcm);
                for (ToneAlphabet.Hypothesis hypothesis : decoder.hypotheses()) {
                    for (String phrase : phrases) {
                        final String heard = hypothesis.text;
                        // The phrase must be a whole-word suffix. For "ok go", hearing "say ok go"
                        // (length 9) matches because the character at index 3 is a space, and
                        // spottedLength becomes 9, so the same text is not reported again. "sayok
                        // go" does not match.
                        if (heard.length() > spottedLength && heard.endsWith(phrase) && (heard.length() == phrase.length()
                                || heard.charAt(heard.length() - phrase.length() - 1) == ' ')) {
                            spotted = phrase;
                            spottedLength = heard.length();
                            confidence = Math.round(Math.max(0, Math.min(1, hypothesis.confidence)) * 100);
                            break;
                        }
                    }
                    if (spotted != null) {
                        break;
                    }
                }
            }
            if (spotted != null) {
                call("onPhraseSpottedInternal", spotted, confidence);
            }
        }

        private void call(String name, Object... args) {
            final Object adapter = Engine.get(listenerHandle);
            if (adapter == null) {
                return;
            }
            for (Method method : PhraseSpotterListenerJniAdapter.class.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    try {
                        method.setAccessible(true);
                        method.invoke(adapter, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                    return;
                }
            }
        }
    }
}

/*
 * Part of the engine stand-in (see Engine): the native online recognizer, an EngineRecognizer per
 * handle. The stand-in carries every option to the service in the start message; these it
 * can't honour and the service ignores: grammar, punctuation (automatic and manual),
 * antimat, music recognition, biometry scoring, encoding (sound format, bitrate, complexity: audio
 * always travels as PCM), and language and model (there is one tone alphabet), silence between
 * utterances and the session (every request opens its own connection). The fifth parameter is a
 * constant true that OnlineRecognizer passes without a name; it is not used.
 */
package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RecognizerJniImpl.class)
public class ShadowRecognizerJniImpl {
    private static EngineRecognizer recognizer(long handle) {
        return Engine.get(handle, EngineRecognizer.class);
    }

    @Implementation
    protected long native_Create(long audioSource, long listener, String language, String model,
                                 boolean alwaysTrue, boolean finishAfterFirstUtterance, long recordingTimeoutMs,
                                 long inactiveTimeoutMs, long waitForResultTimeoutMs, boolean waitForConnection,
                                 String soundFormat, int encodingBitrate, int encodingComplexity,
                                 boolean disableAntimat, boolean vadEnabled, long silenceBetweenUtterancesMs,
                                 boolean enablePunctuation, boolean requestBiometry, boolean enableMusicRecognition,
                                 String grammar, long session, float newEnergyWeight, long reachabilityTimeoutMs,
                                 boolean enableManualPunctuation) {
        final EngineRecognizer.Options options = new EngineRecognizer.Options();
        options.audioSource = audioSource;
        options.listener = listener;
        options.language = language;
        options.model = model;
        options.finishAfterFirstUtterance = finishAfterFirstUtterance;
        options.recordingTimeoutMs = recordingTimeoutMs;
        options.inactiveTimeoutMs = inactiveTimeoutMs;
        options.waitForResultTimeoutMs = waitForResultTimeoutMs;
        options.waitForConnection = waitForConnection;
        options.soundFormat = soundFormat;
        options.encodingBitrate = encodingBitrate;
        options.encodingComplexity = encodingComplexity;
        options.disableAntimat = disableAntimat;
        options.vadEnabled = vadEnabled;
        options.silenceBetweenUtterancesMs = silenceBetweenUtterancesMs;
        options.enablePunctuation = enablePunctuation;
        options.requestBiometry = requestBiometry;
        options.enableMusicRecognition = enableMusicRecognition;
        options.grammar = grammar;
        options.session = session;
        options.newEnergyWeight = newEnergyWeight;
        options.reachabilityTimeoutMs = reachabilityTimeoutMs;
        options.enableManualPunctuation = enableManualPunctuation;
        return Engine.register(new EngineRecognizer(options));
    }

    @Implementation
    protected void native_Prepare(long handle) {
        final EngineRecognizer recognizer = recognizer(handle);
        if (recognizer != null) {
            recognizer.prepare();
        }
    }

    @Implementation
    protected void native_StartRecording(long handle) {
        final EngineRecognizer recognizer = recognizer(handle);
        if (recognizer != null) {
            recognizer.startRecording();
        }
    }

    @Implementation
    protected void native_StopRecording(long handle) {
        final EngineRecognizer recognizer = recognizer(handle);
        if (recognizer != null) {
            recognizer.stopRecording();
        }
    }

    @Implementation
    protected void native_Cancel(long handle) {
        final EngineRecognizer recognizer = recognizer(handle);
        if (recognizer != null) {
            recognizer.cancel();
        }
    }

    @Implementation
    protected void native_Destroy(long handle) {
        final EngineRecognizer recognizer = recognizer(handle);
        if (recognizer != null) {
            recognizer.destroy();
        }
        Engine.release(handle);
    }
}

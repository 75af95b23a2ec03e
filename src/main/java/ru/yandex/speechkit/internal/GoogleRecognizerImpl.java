/*
 * Implements the Recognizer interface on top of the Android platform SpeechRecognizer and turns
 * its callbacks into calls on a RecognizerListenerAdapter. startRecording, stopRecording and
 * cancel drive the platform recognizer. The running flag marks an active session and is cleared by
 * stop, cancel, final results and reported errors. Once the object is destroyed, each public
 * method only logs a warning. The error callback filters some platform errors using the time since
 * start, the readiness state and the previous error code.
 */
package ru.yandex.speechkit.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.Recognition;
import ru.yandex.speechkit.Recognizer;
import ru.yandex.speechkit.SpeechKit;

public class GoogleRecognizerImpl implements Recognizer {

    /**
     * A no-match error that arrives within this many milliseconds of startRecording is not
     * reported.
     */
    private static final long TOO_SHORT_TIME_MS = 500L;

    private boolean running;
    private boolean destroyed;
    private long startTime;
    /**
     * Whether the platform reported ready for speech in the current recording session.
     */
    private boolean readyForSpeech;
    /**
     * The last platform error code seen, whether filtered or not; -1 means none yet. It is used to
     * suppress a network error that follows a no-match.
     */
    private int prevError = -1;

    @NonNull
    private final Intent intent;
    @NonNull
    private final RecognizerListenerAdapter listener;
    private boolean vadEnabled;
    @Nullable
    private Context context;

    private SpeechRecognizer androidRecognizer;

    public GoogleRecognizerImpl(@NonNull final String lang,
                                @NonNull final RecognizerListenerAdapter listener,
                                final boolean vadEnabled) {
        SKLog.logMethod();
        this.listener = listener;
        this.vadEnabled = vadEnabled;
        context = SpeechKit.getInstance().getContext();
        this.intent = GoogleRecognitionHelper.buildPlatformRecognitionIntent(this.context.getPackageName(), lang);

        this.androidRecognizer = SpeechRecognizer.createSpeechRecognizer(this.context);
        this.androidRecognizer.setRecognitionListener(createRecognitionListener());
    }

    @Override
    public void prepare() {
        SKLog.logMethod();
        if (destroyed) {
            SKLog.w("Prepare was called on a destroyed object");
        }
    }

    @Override
    public void destroy() {
        SKLog.logMethod();
        if (destroyed) {
            SKLog.w("Destroy was called on a destroyed object");
            return;
        }
        // The platform recognizer is destroyed only when recognition is available on the device,
        // but this object is marked destroyed either way.
        if (SpeechRecognizer.isRecognitionAvailable(context)) {
            androidRecognizer.destroy();
        }
        destroyed = true;
        running = false;
    }

    @Override
    public void startRecording() {
        SKLog.logMethod();
        if (destroyed) {
            SKLog.w("Start was called on a destroyed object");
            return;
        }
        if (running) {
            SKLog.w("Already running");
            return;
        }
        // When the platform offers no recognition, an error goes to the listener and running stays
        // false, so a later start can try again.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            listener.onErrorInternal(new Error(2, "Platform recognition not available"));
            return;
        }
        startTime = System.currentTimeMillis();
        // Reset for each session so that the no-match filter in onError judges only this session's
        // readiness.
        readyForSpeech = false;
        androidRecognizer.startListening(intent);
        running = true;
    }

    @Override
    public void stopRecording() {
        SKLog.logMethod();
        if (destroyed) {
            SKLog.w("Stop was called on a destroyed object");
            return;
        }
        if (running) {
            androidRecognizer.stopListening();
            // The listener hears that recording is done at once, without waiting for the
            // platform's results.
            listener.onRecordingDoneInternal();
            running = false;
        }
    }

    @Override
    public void cancel() {
        SKLog.logMethod();
        if (destroyed) {
            SKLog.w("Cancel was called on a destroyed object");
            return;
        }
        if (running) {
            // Cancel tells the listener nothing.
            androidRecognizer.cancel();
            running = false;
        }
    }

    private RecognitionListener createRecognitionListener() {
        return new RecognitionListener() {

            @Override
            public void onReadyForSpeech(final Bundle params) {
                readyForSpeech = true;
                listener.onRecordingBeginInternal();
            }

            @Override
            public void onBeginningOfSpeech() {
                // Speech start and end reach the listener only when voice activity detection was
                // requested at construction.
                if(vadEnabled) {
                    listener.onSpeechDetectedInternal();
                }
            }

            @Override
            public void onRmsChanged(final float rmsdB) {
                listener.onPowerUpdatedInternal(rmsdB);
            }

            @Override
            public void onBufferReceived(final byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
                if(vadEnabled) {
                    listener.onSpeechEndsInternal();
                }
            }

            @Override
            public void onError(final int error) {
                final long elapsedTime = System.currentTimeMillis() - startTime;
                final boolean errorOnConnectionFound = error == SpeechRecognizer.ERROR_NETWORK
                        && prevError == SpeechRecognizer.ERROR_NO_MATCH
                        && context != null
                        && NetworkReachabilityHelper.getCurrentNetworkState(context).isConnected;
                // Ignored here: a no-match that arrives before the recognizer was ready or less
                // than 500 ms after start, and a network error right after a no-match while the
                // device reports a connection. Example: a no-match at 300 ms is dropped and
                // running stays true. A no-match at 2000 ms after readiness is reported as
                // ERROR_NO_SPEECH_DETECTED and ends the session.
                if ((error == SpeechRecognizer.ERROR_NO_MATCH && (!readyForSpeech || elapsedTime < TOO_SHORT_TIME_MS))
                        || errorOnConnectionFound) {
                    // filter out some platform bugs
                } else {
                    listener.onErrorInternal(GoogleRecognitionHelper.convertPlatformErrorToYSKError(error));
                    running = false;
                }
                prevError = error;
            }

            @Override
            public void onResults(final Bundle results) {
                final Recognition recognition = GoogleRecognitionHelper.convertToYSKResults(results);
                if (recognition != null) {
                    // Final results go out as partial results flagged final. Recording done and
                    // recognition done then follow, even when the bundle held no hypotheses.
                    listener.onPartialResultsInternal(recognition, true);
                }
                listener.onRecordingDoneInternal();
                listener.onRecognitionDoneInternal();
                running = false;
            }

            @Override
            public void onPartialResults(final Bundle partialBundle) {
                final Recognition recognition = GoogleRecognitionHelper.convertToYSKResults(partialBundle);
                if (recognition != null) {
                    listener.onPartialResultsInternal(recognition, false);
                }
            }

            @Override
            public void onEvent(final int eventType, final Bundle params) {
            }
        };
    }
}

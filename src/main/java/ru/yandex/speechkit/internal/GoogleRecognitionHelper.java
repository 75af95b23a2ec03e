/*
 * Converts between the Android platform speech recognizer and SpeechKit types. It builds the
 * recognition intent, turns result bundles into Recognition objects, maps platform error codes to
 * SpeechKit errors and queries the platform's language settings. It has only static members, and
 * its constructor throws. The recognizer implementation passes each result bundle here and
 * forwards only non-null Recognition objects to its listener.
 */
package ru.yandex.speechkit.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.OnlineRecognizer;
import ru.yandex.speechkit.Recognition;
import ru.yandex.speechkit.RecognitionHypothesis;
import ru.yandex.speechkit.RecognitionWord;

public final class GoogleRecognitionHelper {

    /**
     * Maps SpeechRecognizer error codes to SpeechKit errors. Several platform codes share one
     * SpeechKit code, for example both network errors give ERROR_NETWORK.
     */
    private static final SparseArray<Error> ERRORS = new SparseArray<>(9);

    static
    {
        ERRORS.put(SpeechRecognizer.ERROR_NETWORK_TIMEOUT, new Error(Error.ERROR_NETWORK, "Network operation timed out."));
        ERRORS.put(SpeechRecognizer.ERROR_NETWORK, new Error(Error.ERROR_NETWORK, "Network related errors."));
        ERRORS.put(SpeechRecognizer.ERROR_AUDIO, new Error(Error.ERROR_AUDIO_RECORDING, "Audio recording error."));
        ERRORS.put(SpeechRecognizer.ERROR_SERVER, new Error(Error.ERROR_SERVER, "Server sends error status."));
        ERRORS.put(SpeechRecognizer.ERROR_CLIENT, new Error(Error.ERROR_PLATFORM_RECOGNITION, "Other client side errors."));
        ERRORS.put(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, new Error(Error.ERROR_NO_SPEECH_DETECTED, "No speech input."));
        ERRORS.put(SpeechRecognizer.ERROR_NO_MATCH, new Error(Error.ERROR_NO_SPEECH_DETECTED, "No speech input."));
        ERRORS.put(SpeechRecognizer.ERROR_RECOGNIZER_BUSY, new Error(Error.ERROR_PLATFORM_RECOGNITION, "RecognitionService busy."));
        ERRORS.put(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, new Error(Error.ERROR_PLATFORM_RECOGNITION, "Insufficient permissions."));
    }

    private GoogleRecognitionHelper() {
        throw new UnsupportedOperationException("GoogleRecognitionHelper instances are prohibited!");
    }

    /**
     * Returns null when the bundle has no result list or an empty one. No scores are read from the
     * bundle, so the first hypothesis gets confidence 1 and every other gets 0, and each word
     * inherits the confidence of its hypothesis. Example: ["call mom", "cool mom"] yields two
     * hypotheses: the first has the words call and mom at 1.0, the second has cool and mom at 0.0.
     */
    static Recognition convertToYSKResults(final Bundle results) {
        ArrayList<String> hypotheses = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (hypotheses == null || hypotheses.size() == 0) {
            SKLog.d("Recognition results are null");
            return null;
        }

        RecognitionHypothesis[] yskHypotheses = new RecognitionHypothesis[hypotheses.size()];
        for (int i = 0; i < hypotheses.size(); i++) {
            String hypText = hypotheses.get(i);
            float confidence = (i == 0) ? 1.0f : 0.0f;
            // Splitting on a single space turns a double space into an empty word, and trim leaves
            // it empty.
            final String[] words = hypText.split(" ");
            RecognitionWord[] yskWords = new RecognitionWord[words.length];
            for (int j = 0; j < words.length; j++) {
                String word = words[j].trim();
                yskWords[j] = new RecognitionWord(word, confidence);
            }
            yskHypotheses[i] = new RecognitionHypothesis(yskWords, hypText, confidence);
        }
        return new Recognition(yskHypotheses, null);
    }

    static Error convertPlatformErrorToYSKError(int errorCode) {
        // Entries in the table are shared instances, so each call for a known code returns the
        // same Error object.
        Error error = ERRORS.get(errorCode);
        // Codes not in the table fall back to ERROR_PLATFORM_RECOGNITION, with the platform code in the message.
        if (error == null) {
            error = new Error(Error.ERROR_PLATFORM_RECOGNITION, "Unknown SpeechRecognizer error with code = " + errorCode);
        }
        return error;
    }

    static Intent buildPlatformRecognitionIntent(final String packageName, final String lang) {
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, packageName);
        // Partial results are requested so that the recognizer's listener receives
        // onPartialResults before the final onResults.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        return intent;
    }

    /**
     * Asks the platform for its language preference and supported languages with an ordered
     * broadcast. Its result receiver runs last and reads what the earlier receivers left. The
     * listener is held weakly, so if it has been collected the answer is dropped without any
     * error. Either key may be missing, and its value then reaches onResult as null.
     */
    public static void requestLanguageSettings(@NonNull final Context context, final @NonNull WeakReference<OnlineRecognizer.GetPlatformLanguagesListener> listenerWeakReference) {
        BroadcastReceiver googleLangPrefResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                OnlineRecognizer.GetPlatformLanguagesListener listener = listenerWeakReference.get();
                if (getResultCode() == Activity.RESULT_OK) {
                    // Passing false returns null instead of an empty bundle when no extras were
                    // set, and that case leads to onError.
                    Bundle results = getResultExtras(false);
                    if (results != null) {
                        String lang = null;
                        if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
                            lang = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
                        }
                        ArrayList<String> opts = null;
                        if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                            opts = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                        }
                        if (listener != null) {
                            listener.onResult(lang, opts);
                        }
                    } else {
                        if (listener != null) {
                            listener.onError();
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onError();
                    }
                }
            }
        };
        Intent requestLangPrefIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        // The initial result code is RESULT_OK and it stays OK unless a receiver changes it. If no
        // receiver answers, the result receiver still runs with no extras and reports onError.
        context.getApplicationContext().sendOrderedBroadcast(requestLangPrefIntent, null, googleLangPrefResultReceiver, null, Activity.RESULT_OK, null, null);
    }
}

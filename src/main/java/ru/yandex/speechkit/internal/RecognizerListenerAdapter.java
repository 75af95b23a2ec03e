/*
 * Marshals recognizer events raised by native code onto the thread that created the adapter. Each
 * *Internal method captures its arguments and posts a Runnable to the Handler. The Runnable looks
 * up the Recognizer through a weak reference and calls the matching RecognizerListener method only
 * if the recognizer is still reachable. Posting frees the listener from the native calling thread,
 * and events posted from one thread run in the order they were posted. This class holds no native
 * handle; RecognizerListenerJniAdapter adds one.
 */
package ru.yandex.speechkit.internal;

import android.os.Handler;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

import ru.yandex.speechkit.Recognition;
import ru.yandex.speechkit.Recognizer;
import ru.yandex.speechkit.RecognizerListener;
import ru.yandex.speechkit.Track;

public class RecognizerListenerAdapter {
    /**
     * Held strongly, so the listener stays alive with this adapter even after the recognizer is
     * collected.
     */
    @NonNull
    private final RecognizerListener listener;

    /**
     * Weak, so queued events never keep a discarded recognizer alive; once it is collected, every
     * queued and later event is dropped.
     */
    @NonNull
    private final WeakReference<Recognizer> recognizerRef;

    @NonNull
    private final Handler handler;

    public RecognizerListenerAdapter(
            @NonNull final RecognizerListener listener,
            @NonNull final WeakReference<Recognizer> recognizerRef)
    {
        this.listener = listener;
        // The Handler created below needs a Looper on the constructing thread, otherwise
        // construction throws.
        this.recognizerRef = recognizerRef;

        // RecognizerListener is called on the thread that creates this adapter
        this.handler = new Handler();
    }

    @SuppressWarnings("unused")
    public void onRecordingBeginInternal() { // called from native code
        // The recognizer is resolved when the Runnable runs, not when the native call arrives, so
        // a recognizer collected in between misses the event.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Recognizer recognizer = recognizerRef.get();
                if (recognizer != null) {
                    listener.onRecordingBegin(recognizer);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public void onSpeechDetectedInternal() { // called from native code
        handler.post(new Runnable() {
            @Override
            public void run() {
                Recognizer recognizer = recognizerRef.get();
                if (recognizer != null) {
                    listener.onSpeechDetected(recognizer);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public void onSpeechEndsInternal() { // called from native code
        handler.post(new Runnable() {
            @Override
            public void run() {
                Recognizer recognizer = recognizerRef.get();
                if (recognizer != null) {
                    listener.onSpeechEnds(recognizer);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public void onRecordingDoneInternal() { // called from native code
        handler.post(new Runnable() {
            @Override
            public void run() {
                Recognizer recognizer = recognizerRef.get();
                if (recognizer != null) {
                    listener.onRecordingDone(recognizer);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public void onPowerUpdatedInternal(final float power) { // called from native code
        handler.post(new Runnable() {
            @Override
            public void run() {
                Recognizer recognizer = recognizerRef.get();
                if (recognizer != null) {
                    // power is captured by value when the Runnable is posted, so later native
                    // updates cannot change what this Runnable delivers.
                    listener.onPowerUpdated(recognizer, power);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public void onPartialResultsInternal(final Recognition results, final boolean endOfUtterance) { // called from native code
        handler.post(new Runnable() {
            @Override
            public void run() {
                Recognizer recognizer = recognizerRef.get();
                if (recognizer != null) {
                    // results and endOfUtterance are captured together, so the listener sees each
                    // partial result with the flag that came with it.
                    listener.onPartialResults(recognizer, results, endOfUtterance);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public void onRecognitionDoneInternal() { // called from native code
        handler.post(new Runnable() {
            @Override
            public void run() {
                Recognizer recognizer = recognizerRef.get();
                if (recognizer != null) {
                    listener.onRecognitionDone(recognizer);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public void onErrorInternal(final ru.yandex.speechkit.Error error) { // called from native code
        handler.post(new Runnable() {
            @Override
            public void run() {
                Recognizer recognizer = recognizerRef.get();
                if (recognizer != null) {
                    // Errors go through the same weak lookup, so an error raised after the
                    // recognizer is collected is not reported anywhere.
                    listener.onRecognizerError(recognizer, error);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public void onMusicResultInternal(final Track track) { // called from native code
        handler.post(new Runnable() {
            @Override
            public void run() {
                Recognizer recognizer = recognizerRef.get();
                if (recognizer != null) {
                    listener.onMusicResults(recognizer, track);
                }
            }
        });
    }
}

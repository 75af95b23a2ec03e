/*
 * Receives phrase spotter events from native code and replays them through a Handler on the thread
 * that created this adapter. Each *Internal method captures its arguments in a Runnable and posts
 * it. When the Runnable runs, it resolves the PhraseSpotter through a weak reference and calls the
 * listener only if the spotter is still alive. The native binding created in the constructor is
 * released through NativeHandleHolder. The started and error events also update EnergyStats.
 */
package ru.yandex.speechkit.internal;

import android.os.Handler;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

import ru.yandex.speechkit.PhraseSpotter;
import ru.yandex.speechkit.PhraseSpotterListener;

// Should be a public class since it's passed to the constructor of the public class PhraseSpotterJniImpl
public final class PhraseSpotterListenerJniAdapter extends NativeHandleHolder {
    @NonNull
    private final PhraseSpotterListener phraseSpotterListener;

    @NonNull
    private final WeakReference<PhraseSpotter> phraseSpotterRef;

    @NonNull
    private final Handler handler;

    public PhraseSpotterListenerJniAdapter(
            @NonNull PhraseSpotterListener phraseSpotterListener,
            @NonNull WeakReference<PhraseSpotter> phraseSpotterRef)
    {
        this.phraseSpotterListener = phraseSpotterListener;
        this.phraseSpotterRef = phraseSpotterRef;

        // PhraseSpotterListener is called on the thread that creates this adapter
        handler = new Handler();

        // The Handler created above binds to the constructing thread's Looper, so that thread must
        // have one or construction throws.
        setNativeHandle(native_listenerBindingCreate());
    }

    @Override
    protected void destroyHandle(long peer) {
        native_listenerBindingDestroy(peer);
    }

    // Called by native code when event occurs

    @SuppressWarnings("unused")
    private void onPhraseSpottedInternal(final String spottedPhrase, final int confidence) { // called from native code
        handler.post(new Runnable() {
            @Override
            public void run() {
                PhraseSpotter phraseSpotter = phraseSpotterRef.get();
                if (phraseSpotter != null) {
                    phraseSpotterListener.onPhraseSpotted(phraseSpotter, spottedPhrase, confidence);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    private void onPhraseSpotterStartedInternal() { // called from native code
        handler.post(new Runnable() {
            @Override
            public void run() {
                PhraseSpotter phraseSpotter = phraseSpotterRef.get();
                if (phraseSpotter != null) {
                    phraseSpotterListener.onPhraseSpotterStarted(phraseSpotter);
                }
                // EnergyStats is updated even when the spotter has been collected and the listener
                // call is skipped.
                EnergyStats.getInstance().onPhraseSpotterStarted();
            }
        });
    }

    @SuppressWarnings("unused")
    private void onPhraseSpotterErrorInternal(final ru.yandex.speechkit.Error error) { // called from native code
        handler.post(new Runnable() {
            @Override
            public void run() {
                PhraseSpotter phraseSpotter = phraseSpotterRef.get();
                if (phraseSpotter != null) {
                    phraseSpotterListener.onPhraseSpotterError(phraseSpotter, error);
                }
                // An error is recorded in EnergyStats as a stop, pairing with the start recorded
                // on the started event.
                EnergyStats.getInstance().onPhraseSpotterStopped();
            }
        });
    }

    private native long native_listenerBindingCreate();
    private native void native_listenerBindingDestroy(long peer);
}

package ru.yandex.speechkit.internal;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import ru.yandex.speechkit.Vocalizer;
import ru.yandex.speechkit.VocalizerListener;

// Should be a public class since it's passed to the constructor of the public class VocalizerJniImpl
public final class VocalizerListenerJniAdapter extends NativeHandleHolder {
    /**
     * The listener may be null, and then events are dropped. The vocalizer is held weakly.
     */
    @Nullable
    private final VocalizerListener listener;

    @NonNull
    private final WeakReference<Vocalizer> vocalizerRef;

    @NonNull
    private final Handler handler;

    /**
     * VocalizerListener is called on the thread that creates this adapter, which needs a Looper.
     */
    public VocalizerListenerJniAdapter(@Nullable VocalizerListener listener,
                                       @NonNull WeakReference<Vocalizer> vocalizerRef) {
        this.listener = listener;
        this.vocalizerRef = vocalizerRef;
        // new Handler() binds to the calling thread's Looper and throws on a thread that has none.
        handler = new Handler();
        // The listener, vocalizer reference and handler are all set before the native binding
        // exists.
        setNativeHandle(native_listenerBindingCreate());
    }

    @Override
    protected void destroyHandle(long peer) {
        native_listenerBindingDestroy(peer);
    }

    /**
     * Native callbacks only post; the listener runs later, on the thread that built this adapter.
     */
    @SuppressWarnings("unused")
    private void onSynthesisDoneInternal() { // called from native code
        post(new Event() {
            @Override
            public void call(@NonNull VocalizerListener listener, @NonNull Vocalizer vocalizer) {
                listener.onSynthesisDone(vocalizer);
            }
        });
    }

    @SuppressWarnings("unused")
    private void onPlayingBeginInternal() { // called from native code
        post(new Event() {
            @Override
            public void call(@NonNull VocalizerListener listener, @NonNull Vocalizer vocalizer) {
                listener.onPlayingBegin(vocalizer);
            }
        });
    }

    @SuppressWarnings("unused")
    private void onPlayingDoneInternal() { // called from native code
        post(new Event() {
            @Override
            public void call(@NonNull VocalizerListener listener, @NonNull Vocalizer vocalizer) {
                listener.onPlayingDone(vocalizer);
            }
        });
    }

    @SuppressWarnings("unused")
    private void onVocalizerErrorInternal(final ru.yandex.speechkit.Error error) { // called from native code
        post(new Event() {
            @Override
            public void call(@NonNull VocalizerListener listener, @NonNull Vocalizer vocalizer) {
                listener.onVocalizerError(vocalizer, error);
            }
        });
    }

    private void post(@NonNull final Event event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The vocalizer is looked up when the event runs, not when posted; if it has been
                // collected by then, the event is dropped.
                final Vocalizer vocalizer = vocalizerRef.get();
                if (listener != null && vocalizer != null) {
                    event.call(listener, vocalizer);
                }
            }
        });
    }

    /**
     * Each callback is one Event, so the null checks in post are shared.
     */
    private interface Event {
        void call(@NonNull VocalizerListener listener, @NonNull Vocalizer vocalizer);
    }

    private native long native_listenerBindingCreate();

    private native void native_listenerBindingDestroy(long peer);
}

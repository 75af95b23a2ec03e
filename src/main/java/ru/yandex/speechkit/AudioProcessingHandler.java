/*
 * Wraps another AudioSource in a JNI adapter and passes sound info, buffer timeout and stop
 * straight to that wrapped source, while subclasses supply the native subscribe and unsubscribe on
 * a listener handle. Each Java listener gets its own native-to-Java adapter, kept in a map, and
 * only the adapter's native handle reaches the subclass. Subscribe and unsubscribe are
 * synchronized on this object, so the map and the native subscriptions change together.
 */
package ru.yandex.speechkit;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ru.yandex.speechkit.internal.AudioSourceJniAdapter;
import ru.yandex.speechkit.internal.NativeHandleHolder;
import ru.yandex.speechkit.internal.NativeToJavaAudioSourceListenerAdapter;
import ru.yandex.speechkit.internal.SKLog;

/**
 * Base of the sources that process another source's audio in native code. Java listeners get the
 * processed audio through a native-to-Java adapter each.
 */
public abstract class AudioProcessingHandler extends NativeHandleHolder implements AudioSource {
    @NonNull
    private final AudioSourceJniAdapter originalSource;
    @NonNull
    private final Map<AudioSourceListener, NativeToJavaAudioSourceListenerAdapter> listeners = new HashMap<>();

    protected AudioProcessingHandler(@NonNull AudioSource audioSource) {
        // The caller's source is wrapped once here, and every getter and stop below reaches it
        // through this adapter's getAudioSource.
        originalSource = new AudioSourceJniAdapter(audioSource);
    }

    @NonNull
    protected AudioSourceJniAdapter getOriginalSource() {
        return originalSource;
    }

    @NonNull
    @Override
    public SoundInfo getSoundInfo() {
        return originalSource.getAudioSource().getSoundInfo();
    }

    @Override
    public int getBufferCaptureTimeout() {
        return originalSource.getAudioSource().getBufferCaptureTimeout();
    }

    @Override
    public synchronized void subscribe(@NonNull AudioSourceListener listener) {
        // A repeated subscribe of the same listener is only logged, so each listener has at most
        // one adapter and one native subscription.
        if (listeners.containsKey(listener)) {
            SKLog.e("Already subscribed: " + listener);
            return;
        }
        final NativeToJavaAudioSourceListenerAdapter adapter = new NativeToJavaAudioSourceListenerAdapter(listener, this);
        listeners.put(listener, adapter);
        // The adapter is stored before its handle is given to the subclass.
        subscribe(adapter.getNativeHandle());
    }

    @Override
    public synchronized void unsubscribe(@NonNull AudioSourceListener listener) {
        final NativeToJavaAudioSourceListenerAdapter adapter = listeners.remove(listener);
        if (adapter == null) {
            SKLog.e("Not subscribed: " + listener);
            return;
        }
        // The native handle is unsubscribed before the adapter that owns it is destroyed.
        unsubscribe(adapter.getNativeHandle());
        adapter.destroy();
    }

    @Override
    public void stop() {
        originalSource.getAudioSource().stop();
    }

    /**
     * Called with this object's lock held, from subscribe above.
     */
    protected abstract void subscribe(long nativeListener);

    protected abstract void unsubscribe(long nativeListener);
}

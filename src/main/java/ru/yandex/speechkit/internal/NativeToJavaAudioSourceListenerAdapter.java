/*
 * Turns calls made on a native-owned object into calls on a Java AudioSourceListener for a given
 * AudioSource. The constructor creates the native peer. Each on* method wraps its event in a
 * ListenerNotification and hands it to notifyListener. notifyListener runs the notification
 * synchronously on the calling thread, and only when both the listener and the source are still
 * reachable. Both are held weakly, so this adapter keeps neither alive, and events stop once
 * either is collected.
 */
package ru.yandex.speechkit.internal;

import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import ru.yandex.speechkit.AudioSource;
import ru.yandex.speechkit.AudioSourceListener;

public final class NativeToJavaAudioSourceListenerAdapter extends NativeHandleHolder {
    /**
     * Weak, so the native peer's lifetime does not pin the listener; once it is collected every
     * event becomes a no-op.
     */
    @NonNull
    private final WeakReference<AudioSourceListener> weakListener;
    @NonNull
    private final WeakReference<AudioSource> weakSource;

    public NativeToJavaAudioSourceListenerAdapter(
            @NonNull AudioSourceListener listener,
            @NonNull AudioSource source) {

        this.weakListener = new WeakReference<>(listener);
        this.weakSource = new WeakReference<>(source);
        setNativeHandle(native_Create());
    }

    @Override
    protected void destroyHandle(long nativeHandle) {
        native_Destroy(nativeHandle);
    }

    public void onAudioSourceStarted() {
        notifyListener(new ListenerNotification() {
            @Override
            public void call(@NonNull AudioSourceListener listener, @NonNull AudioSource source) {
                listener.onAudioSourceStarted(source);
            }
        });
    }

    public void onAudioSourceStopped() {
        notifyListener(new ListenerNotification() {
            @Override
            public void call(@NonNull AudioSourceListener listener, @NonNull AudioSource source) {
                listener.onAudioSourceStopped(source);
            }
        });
    }

    public void onAudioSourceError(@NonNull final ru.yandex.speechkit.Error error) {
        notifyListener(new ListenerNotification() {
            @Override
            public void call(@NonNull AudioSourceListener listener, @NonNull AudioSource source) {
                listener.onAudioSourceError(source, error);
            }
        });
    }

    /**
     * Empty arrays are dropped without notifying the listener. For a 320-byte array the buffer has
     * capacity 320 and position 320 after put, then position 0 and limit 320 after flip.
     */
    public void onAudioSourceData( @NonNull final byte[] data) {
        if (data.length > 0) {
            // A direct copy is used because JavaToNativeAudioSourceListenerAdapter throws on heap
            // buffers; it is flipped so the listener reads the data from its start.
            final ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
            buffer.put(data);
            buffer.flip();
            notifyListener(new ListenerNotification() {
                @Override
                public void call(@NonNull AudioSourceListener listener, @NonNull AudioSource source) {
                    // onAudioSourceData declares Exception, so any failure in the listener is
                    // logged and swallowed here rather than propagating to the caller of
                    // onAudioSourceData.
                    try {
                        listener.onAudioSourceData(source, buffer);
                    } catch (Exception e) {
                        SKLog.e("Failed to deliver audio data to the listener: " + e);
                    }
                }
            });
        }
    }

    private void notifyListener(@NonNull ListenerNotification notification) {
        AudioSourceListener listener = weakListener.get();
        AudioSource source = weakSource.get();
        // Each referent is read once into a local, so neither can be collected between this null
        // check and the call.
        if (listener != null && source != null) {
            notification.call(listener, source);
        }
    }

    private interface ListenerNotification {
        void call(@NonNull AudioSourceListener listener, @NonNull AudioSource source);
    }

    private native long native_Create();

    private native void native_Destroy(long nativeHandle);
}

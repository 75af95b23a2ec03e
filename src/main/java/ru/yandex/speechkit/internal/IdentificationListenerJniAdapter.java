/*
 * Holds a native listener binding and relays identification events to an IdentificationListener.
 * Each event is posted to a Handler made in the constructor, so the listener runs on that
 * Handler's Looper thread and not on the caller's thread. The request is held only by a weak
 * reference. An event whose request has been collected by the time the event runs is dropped.
 */
package ru.yandex.speechkit.internal;

import android.os.Handler;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.IdentificationListener;
import ru.yandex.speechkit.VoiceRequest;

public class IdentificationListenerJniAdapter extends NativeHandleHolder {

    @NonNull
    private final IdentificationListener listener;
    @NonNull
    private final WeakReference<VoiceRequest> requestRef;
    @NonNull
    private final Handler handler;

    public IdentificationListenerJniAdapter(@NonNull IdentificationListener listener, @NonNull WeakReference<VoiceRequest> requestRef) {
        this.listener = listener;
        this.requestRef = requestRef;
        // Binds to the Looper of the constructing thread, so that thread needs one.
        this.handler = new Handler();
        // The binding is created here and is freed only through destroyHandle.
        setNativeHandle(native_ListenerBindingCreate());
    }

    @Override
    protected void destroyHandle(long nativeHandle) {
        native_ListenerBindingDestroy(nativeHandle);
    }

    public void onIdentificationDoneInternal(@NonNull final String uuid) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The request is looked up when the runnable runs, not when the event arrives, so
                // a request collected in between gets no callback.
                final VoiceRequest request = requestRef.get();
                if (request != null) {
                    listener.onIdentificationDone(request, uuid);
                }
            }
        });
    }

    public void onIdentificationErrorInternal(@NonNull final Error error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final VoiceRequest request = requestRef.get();
                if (request != null) {
                    listener.onIdentificationError(request, error);
                }
            }
        });
    }

    public void onIdentificationStartRecording() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final VoiceRequest request = requestRef.get();
                if (request != null) {
                    listener.onIdentificationStartRecording(request);
                }
            }
        });
    }

    public void onIdentificationStopRecording() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final VoiceRequest request = requestRef.get();
                if (request != null) {
                    listener.onIdentificationStopRecording(request);
                }
            }
        });
    }

    private native long native_ListenerBindingCreate();

    private native void native_ListenerBindingDestroy(long nativeRef);

}

/*
 * Bridges native registration callbacks to a Java RegistrationListener. The constructor creates a
 * native binding whose handle is kept through NativeHandleHolder. Native code then calls the four
 * *Internal methods, and each one posts a task to the Handler that makes the matching listener
 * call. The request is held only through a weak reference, so callbacks that arrive after the
 * VoiceRequest has been garbage-collected are dropped.
 */
package ru.yandex.speechkit.internal;

import android.os.Handler;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.RegistrationListener;
import ru.yandex.speechkit.VoiceRequest;

public class RegistrationListenerJniAdapter extends NativeHandleHolder {
    @NonNull
    private final RegistrationListener listener;

    @NonNull
    private final WeakReference<VoiceRequest> requestRef;

    @NonNull
    private final Handler handler;

    public RegistrationListenerJniAdapter(@NonNull RegistrationListener listener, @NonNull WeakReference<VoiceRequest> requestRef) {
        this.listener = listener;
        this.requestRef = requestRef;
        // new Handler() binds to the Looper of the constructing thread, which must have one. Every
        // listener call later runs on that thread, whichever thread the native side calls from.
        handler = new Handler();
        setNativeHandle(native_ListenerBindingCreate());
    }
    @Override
    protected void destroyHandle(long handle) {
        native_ListenerBindingDestroy(handle);
    }

    public void onRegistrationDoneInternal() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The reference is resolved when the task runs, not when it is posted, so a
                // request collected in between yields no callback.
                VoiceRequest request = requestRef.get();
                if (null != request)
                    listener.onRegistrationDone(request);
            }
        });
    }

    public void onRegistrationErrorInternal(@NonNull final Error error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                VoiceRequest request = requestRef.get();
                if (null != request)
                    listener.onRegistrationError(request, error);
            }
        });
    }

    public void onRegistrationStartRecordingInternal() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                VoiceRequest request = requestRef.get();
                if (null != request)
                    listener.onRegistrationStartRecording(request);
            }
        });
    }

    public void onRegistrationStopRecordingInternal() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                VoiceRequest request = requestRef.get();
                if (null != request)
                    listener.onRegistrationStopRecording(request);
            }
        });
    }

    private native long native_ListenerBindingCreate();
    private native void native_ListenerBindingDestroy(long handle);
}

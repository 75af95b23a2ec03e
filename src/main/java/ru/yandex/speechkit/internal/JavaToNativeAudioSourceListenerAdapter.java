/*
 * Forwards audio source events from a Java AudioSource to a native listener identified by a
 * handle, so audio produced in Java can feed a native consumer. Each callback ignores the
 * AudioSource argument and passes only the handle plus the event data to a matching native method.
 * The handle is released through NativeHandleHolder, on an explicit destroy or at finalization.
 */
package ru.yandex.speechkit.internal;

import android.support.annotation.NonNull;

import java.nio.ByteBuffer;

import ru.yandex.speechkit.AudioSource;
import ru.yandex.speechkit.AudioSourceListener;

class JavaToNativeAudioSourceListenerAdapter extends NativeHandleHolder implements AudioSourceListener {
    /**
     * The handle comes from the caller and is owned from here on: destroyHandle frees it when this
     * holder is destroyed.
     */
    JavaToNativeAudioSourceListenerAdapter(long nativeHandle) {
        setNativeHandle(nativeHandle);
    }

    // AudioSourceListener

    @Override
    public void onAudioSourceStarted(@NonNull AudioSource audioSource) {
        native_onAudioSourceStarted(getNativeHandle());
    }

    @Override
    public void onAudioSourceStopped(@NonNull AudioSource audioSource) {
        native_onAudioSourceStopped(getNativeHandle());
    }

    @Override
    public void onAudioSourceError(@NonNull AudioSource audioSource, @NonNull ru.yandex.speechkit.Error error) {
        // The Error object itself does not cross into native code; only its code and message are
        // passed.
        native_onAudioSourceError(getNativeHandle(), error.getCode(), error.getMessage());
    }

    @Override
    public void onAudioSourceData(@NonNull AudioSource audioSource, @NonNull ByteBuffer data) throws Exception {
        // The native method receives the ByteBuffer object itself, so heap buffers are rejected
        // here before they reach it.
        if (!data.isDirect()) {
            throw new Exception("data must be a direct ByteBuffer");
        }
        native_onAudioSourceData(getNativeHandle(), data);
    }

    // NativeHandleHolder

    @Override
    protected void destroyHandle(long peer) {
        native_Destroy(peer);
    }

    // Native Methods

    private native void native_Destroy(long peer);

    private native void native_onAudioSourceStarted(long nativeHandle);

    private native void native_onAudioSourceStopped(long nativeHandle);

    private native void native_onAudioSourceError(long nativeHandle, int errorCode, String errorMessage);

    private native void native_onAudioSourceData(long nativeHandle, ByteBuffer data);
}

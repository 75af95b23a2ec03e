/*
 * Owns the native registration object. The constructor gathers native handles from the optional
 * chain session and audio source and from the required listener adapter, then creates the native
 * request from them. start, cancel and stopRecording pass the stored handle through. destroy
 * releases this handle through destroyHandle and then destroys the listener adapter.
 */
package ru.yandex.speechkit.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.yandex.speechkit.UniProxySession;
import ru.yandex.speechkit.VoiceRequest;

public class RegistrationRequestJniImpl extends NativeHandleHolder implements VoiceRequest {
    @NonNull
    private final RegistrationListenerJniAdapter listenerJniAdapter;

    public RegistrationRequestJniImpl(
            @Nullable UniProxySession chainSession,
            @Nullable AudioSourceJniAdapter audioSourceJni,
            @NonNull RegistrationListenerJniAdapter listenerJniAdapter,
            @NonNull String uuid,
            @NonNull String apiKey) {
        super();
        // A missing audio source or chain session reaches native code as handle 0.
        long audioSourceHandle = (audioSourceJni != null ? audioSourceJni.getNativeHandle() : 0);
        long chainSessionHandle = (chainSession != null ? chainSession.getNativeHandle() : 0);
        setNativeHandle(native_Create(chainSessionHandle, audioSourceHandle, listenerJniAdapter.getNativeHandle(), uuid, apiKey));
        this.listenerJniAdapter = listenerJniAdapter;
    }

    @Override
    public void start() {
        native_Start(getNativeHandle());
    }

    @Override
    public void cancel() {
        native_Cancel(getNativeHandle());
    }

    @Override
    public void stopRecording() {
        native_StopRecording(getNativeHandle());
    }

    @Override
    public void destroy() {
        super.destroy();
        // The request handle is released first, then the listener binding that the request was
        // created with.
        listenerJniAdapter.destroy();
    }

    @Override
    protected void destroyHandle(long handle) {
        // Cancelling first stops any running registration before the native object is freed.
        native_Cancel(handle);
        native_Destroy(handle);
    }

    private native long native_Create(long chainSession, long audioSourceHandle, long listenerHandle, String uuid, String apiKey);
    private native void native_Destroy(long handle);
    private native void native_Start(long handle);
    private native void native_Cancel(long handle);
    private native void native_StopRecording(long handle);
}

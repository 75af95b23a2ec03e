/*
 * Owns the native identification request, created from the native handles of the session, the
 * audio source adapter and the listener adapter. It passes start, cancel and stop calls to that
 * request by handle. It keeps the listener adapter so that destroying the request also destroys
 * the listener binding.
 */
package ru.yandex.speechkit.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.yandex.speechkit.UniProxySession;
import ru.yandex.speechkit.VoiceRequest;

public class IdentificationRequestJniImpl extends NativeHandleHolder implements VoiceRequest {

    private IdentificationListenerJniAdapter listenerJniAdapter;

    public IdentificationRequestJniImpl(@Nullable UniProxySession uniProxySession, @Nullable AudioSourceJniAdapter audioSourceJniAdapter, @NonNull IdentificationListenerJniAdapter listener, @NonNull String uuid) {
        // A missing session or audio adapter is passed as handle 0.
        long sessionNativeRef = uniProxySession != null ? uniProxySession.getNativeHandle() : 0;
        long audioSourceNativeRef = audioSourceJniAdapter != null ? audioSourceJniAdapter.getNativeHandle() : 0;
        setNativeHandle(native_Create(sessionNativeRef, audioSourceNativeRef, listener.getNativeHandle(), uuid));
        this.listenerJniAdapter = listener;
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
        // Runs after super.destroy returns, so the listener binding is freed after this request's
        // own handle.
        listenerJniAdapter.destroy();
    }

    @Override
    protected void destroyHandle(long nativeHandle) {
        // The native request is cancelled before it is destroyed.
        native_Cancel(nativeHandle);
        native_Destroy(nativeHandle);
    }

    private native long native_Create(long sessionNativeRef, long audioSourceNativeRef, long listenerNativeRef, String appDataUuid);

    private native void native_Start(long nativeRef);

    private native void native_Cancel(long nativeRef);

    private native void native_StopRecording(long nativeRef);

    private native void native_Destroy(long nativeRef);

}

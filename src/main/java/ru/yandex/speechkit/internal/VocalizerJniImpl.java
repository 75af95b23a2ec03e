/*
 * Java side of a native text-to-speech vocalizer. The constructor builds the native object from
 * the voice settings, the listener adapter's native handle and an optional session handle.
 * prepare, synthesize, cancel and play then forward to that object through getNativeHandle. The
 * handle's lifetime is managed by NativeHandleHolder, and destroyHandle here cancels any ongoing
 * work before freeing the native object.
 */
package ru.yandex.speechkit.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.yandex.speechkit.TextSynthesizingMode;
import ru.yandex.speechkit.UniProxySession;

/**
 * Owns the native vocalizer. It keeps the listener adapter referenced, so the adapter and its
 * native binding stay reachable as long as the vocalizer does.
 */
public class VocalizerJniImpl extends NativeHandleHolder {
    @NonNull
    private final VocalizerListenerJniAdapter listenerJniAdapter;

    public VocalizerJniImpl(@NonNull VocalizerListenerJniAdapter listenerJniAdapter,
                            @NonNull String language, @NonNull String voice, @NonNull String emotion,
                            float speed, @NonNull String soundFormat, boolean autoPlay,
                            @NonNull String quality, float serverRequestVolume,
                            @Nullable UniProxySession session, long requestTimeoutMs,
                            long chunkTimeoutMs) {
        this.listenerJniAdapter = listenerJniAdapter;
        // A null session is sent to native code as handle 0. The adapter's handle ties the native
        // vocalizer to the binding through which its events reach Java.
        setNativeHandle(native_Create(listenerJniAdapter.getNativeHandle(), language, voice, emotion,
                speed, soundFormat, autoPlay, quality, serverRequestVolume,
                session == null ? 0 : session.getNativeHandle(), requestTimeoutMs, chunkTimeoutMs));
    }

    @Override
    protected void destroyHandle(long nativeHandle) {
        // Cancel runs before destroy, so work still in progress is stopped before the native
        // object it belongs to is freed.
        native_Cancel(nativeHandle);
        native_Destroy(nativeHandle);
    }

    public void prepare() {
        SKLog.logMethod();
        native_Prepare(getNativeHandle());
    }

    /**
     * The native side receives the mode's ordinal: APPEND is 0, INTERRUPT is 1.
     */
    public void synthesize(@NonNull String text, @NonNull TextSynthesizingMode mode) {
        SKLog.logMethod();
        // Because the ordinal is sent, reordering or inserting TextSynthesizingMode constants
        // would change the number the native side receives for a mode.
        native_Synthesize(getNativeHandle(), text, mode.ordinal());
    }

    public void cancel() {
        SKLog.logMethod();
        native_Cancel(getNativeHandle());
    }

    public void play() {
        SKLog.logMethod();
        native_Play(getNativeHandle());
    }

    /**
     * Returns the handle of the new native object; the constructor hands it to setNativeHandle,
     * and every later call passes it back.
     */
    private native long native_Create(long listenerHandle, String language, String voice,
                                      String emotion, float speed, String soundFormat,
                                      boolean autoPlay, String quality, float serverRequestVolume,
                                      long sessionHandle, long requestTimeoutMs, long chunkTimeoutMs);

    private native void native_Prepare(long nativeHandle);

    private native void native_Synthesize(long nativeHandle, String text, int mode);

    private native void native_Cancel(long nativeHandle);

    private native void native_Play(long nativeHandle);

    private native void native_Destroy(long nativeHandle);
}

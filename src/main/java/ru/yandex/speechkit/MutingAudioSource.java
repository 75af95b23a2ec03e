/*
 * Wraps another AudioSource in a native muting handle created from the original's native handle.
 * Muting, listener subscription and unsubscription are all forwarded to that wrapper handle. The
 * wrapper owns the original: destroying this handle also destroys the wrapped source.
 */
package ru.yandex.speechkit;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ru.yandex.speechkit.internal.NativeToJavaAudioSourceListenerAdapter;

/**
 * {@link AudioSource} that can be muted
 */
public final class MutingAudioSource extends AudioProcessingHandler {
    @NonNull
    private final Map<AudioSourceListener, NativeToJavaAudioSourceListenerAdapter> listenersMapping = new HashMap<>();

    public MutingAudioSource(@NonNull AudioSource audioSource) {
        super(audioSource);
        // The original source must already have a live native handle here, since the wrapper
        // handle is built from it.
        setNativeHandle(native_Create(getOriginalSource().getNativeHandle()));
    }

    /**
     * Mutes or unmutes the audio.
     *
     * @param muted whether the audio should be muted.
     */
    public void muteAudio(boolean muted) {
        native_MuteAudio(getNativeHandle(), muted);
    }

    @Override
    protected void subscribe(long nativeListener) {
        native_Subscribe(getNativeHandle(), nativeListener);
    }

    @Override
    protected void unsubscribe(long nativeListener) {
        native_Unsubsribe(getNativeHandle(), nativeListener);
    }

    @Override
    protected void destroyHandle(long nativeHandle) {
        native_Destroy(nativeHandle);
        // Runs after the wrapper's native handle is destroyed, so the original is released second;
        // callers should not destroy or reuse the original separately.
        getOriginalSource().destroy();
    }

    private native long native_Create(long originalSource);

    private native void native_Destroy(long handle);

    private native void native_MuteAudio(long handle, boolean muted);

    private native void native_Subscribe(long handle, long listener);

    /**
     * The Java method name is part of the JNI binding, so renaming it requires the matching native
     * symbol to change too.
     */
    private native void native_Unsubsribe(long handle, long listener);
}

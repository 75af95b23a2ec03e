/*
 * Part of the engine stand-in (see Engine): the native end of a JavaToNativeAudioSourceListener
 * Adapter. Its handle names the native source (NativeAudio) that the Java source's events feed.
 */
package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(JavaToNativeAudioSourceListenerAdapter.class)
public class ShadowJavaToNativeAudioSourceListenerAdapter {
    private static NativeAudio.Listener target(long handle) {
        final Object target = Engine.get(handle);
        return target instanceof NativeAudio.Listener ? (NativeAudio.Listener) target : null;
    }

    @Implementation
    protected void native_Destroy(long handle) {
        Engine.release(handle);
    }

    @Implementation
    protected void native_onAudioSourceStarted(long handle) {
        final NativeAudio.Listener target = target(handle);
        if (target != null) {
            target.onStarted();
        }
    }

    @Implementation
    protected void native_onAudioSourceStopped(long handle) {
        final NativeAudio.Listener target = target(handle);
        if (target != null) {
            target.onStopped();
        }
    }

    @Implementation
    protected void native_onAudioSourceError(long handle, int code, String message) {
        final NativeAudio.Listener target = target(handle);
        if (target != null) {
            target.onError(code, message);
        }
    }

    @Implementation
    protected void native_onAudioSourceData(long handle, ByteBuffer data) {
        final NativeAudio.Listener target = target(handle);
        if (target != null) {
            // Read through a duplicate: a source may hand the same buffer to several listeners.
            final ByteBuffer view = data.duplicate();
            final byte[] pcm = new byte[view.remaining()];
            view.get(pcm);
            target.onData(pcm);
        }
    }
}

/*
 * Part of the engine stand-in (see Engine): the native source behind an AudioSourceJniAdapter
 * (NativeAudio.AdapterSource), which pulls PCM from the Java source while it has subscribers.
 */
package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AudioSourceJniAdapter.class)
public class ShadowAudioSourceJniAdapter {
    @RealObject
    private AudioSourceJniAdapter real;

    @Implementation
    protected long native_AudioSourceCreate(int channels, int sampleRate, int sampleSize, int bufferCaptureTimeoutMs) {
        return Engine.register(new NativeAudio.AdapterSource(real, sampleRate));
    }

    @Implementation
    protected long native_AudioSourceDestroy(long handle) {
        final Object source = Engine.get(handle);
        if (source instanceof NativeAudio.AdapterSource) {
            ((NativeAudio.AdapterSource) source).activate(false);
        }
        Engine.release(handle);
        return 0;
    }
}

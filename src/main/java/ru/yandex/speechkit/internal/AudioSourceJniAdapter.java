/*
 * Gives an AudioSource a native handle for native code to use. A source that already holds a
 * handle shares it and stays its owner. Any other source gets a new native object built from its
 * SoundInfo and buffer capture timeout, which this adapter owns and frees in destroyHandle.
 * Listener subscriptions pass straight through to the wrapped source.
 */
package ru.yandex.speechkit.internal;

import android.support.annotation.NonNull;

import ru.yandex.speechkit.AudioSource;
import ru.yandex.speechkit.SoundInfo;

public class AudioSourceJniAdapter extends NativeHandleHolder {

    @NonNull
    private final AudioSource audioSource;

    public AudioSourceJniAdapter(@NonNull AudioSource audioSource) {
        this.audioSource = audioSource;
        final SoundInfo soundInfo = audioSource.getSoundInfo();
        if (audioSource instanceof NativeHandleHolder) {
            setNativeHandle(((NativeHandleHolder) audioSource).getNativeHandle());
        } else {
            setNativeHandle(native_AudioSourceCreate(
                    soundInfo.getChannelCount(),
                    soundInfo.getSampleRate(),
                    soundInfo.getSampleSize(),
                    audioSource.getBufferCaptureTimeout()
            ));
        }
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        destroy();
    }

    @Override
    protected void destroyHandle(long nativeHandle) {
        // Only a handle created in the constructor is freed here, because a shared handle belongs
        // to the source that supplied it.
        if (!(audioSource instanceof NativeHandleHolder)) {
            native_AudioSourceDestroy(nativeHandle);
        }
    }

    @NonNull
    public AudioSource getAudioSource() {
        return audioSource;
    }

    public void subscribe(JavaToNativeAudioSourceListenerAdapter listener) {
        audioSource.subscribe(listener);
    }

    public void unsubscribe(JavaToNativeAudioSourceListenerAdapter listener) {
        audioSource.unsubscribe(listener);
    }

    private native long native_AudioSourceCreate(int numChannels, int sampleRateHz, int sampleSizeBits, int bufferCaptureTimeoutMs);

    private native long native_AudioSourceDestroy(long nativeHandle);

}

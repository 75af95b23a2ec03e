/*
 * Wraps another audio source with a native echo canceller, which is fed reference audio through
 * appendCancellationBuffer. Its native handle is created from the wrapped source's handle, and
 * subscriptions go to the canceller. Destroying it also destroys the wrapped source.
 */
package ru.yandex.speechkit;

import android.support.annotation.NonNull;

import java.nio.ByteBuffer;

import ru.yandex.speechkit.internal.SKLog;

public final class EchoCancellingAudioSource extends AudioProcessingHandler {
    public EchoCancellingAudioSource(@NonNull final AudioSource source) {
        super(source);
        setNativeHandle(native_Create(getOriginalSource().getNativeHandle()));
    }

    public void appendCancellationBuffer(@NonNull final SoundInfo info, @NonNull final ByteBuffer buffer) throws Exception {
        // Only a direct buffer is passed to native code; a heap buffer is rejected with an
        // exception.
        if (!buffer.isDirect()) {
            throw new Exception("Direct buffer is accepted only");
        }
        // Only one-channel PCM with sample size 2 is forwarded. Any other format is logged and
        // dropped without an exception, so the caller gets no error for it.
        if (info.getChannelCount() == 1 && info.getSampleSize() == 2 && info.getFormat() == SoundFormat.PCM) {
            native_AppendCancellationBuffer(getNativeHandle(), info.getChannelCount(),
                info.getSampleRate(), info.getSampleSize(), buffer);
            return;
        }
        SKLog.e("Failed to append cancellation buffer with sound info: " + info);
    }

    public void finishEchoCancelling() {
        native_FinishEchoCancelling(getNativeHandle());
    }

    @Override
    protected void subscribe(final long subscriber) {
        native_Subscribe(getNativeHandle(), subscriber);
    }

    @Override
    protected void unsubscribe(final long subscriber) {
        native_Unsubsribe(getNativeHandle(), subscriber);
    }

    @Override
    protected void destroyHandle(final long handle) {
        native_Destroy(handle);
        // The wrapped source is destroyed right after the canceller's handle, so this object owns
        // it.
        getOriginalSource().destroy();
    }

    private native long native_Create(final long originalSourceNativeHandle);

    private native void native_AppendCancellationBuffer(
        long nativeHandle, int nChannels, int nSamplesPerSec, int nSampleSize, ByteBuffer buffer
    );

    private native void native_FinishEchoCancelling(long nativeHandle);

    private native void native_Subscribe(long nativeHandle, long subscriber);

    private native void native_Unsubsribe(long nativeHandle, long subscriber);

    private native void native_Destroy(long nativeHandle);
}

/*
 * Part of the engine stand-in (see ru.yandex.speechkit.internal.Engine): an echo-cancelling source
 * is a native source over the wrapped one that subtracts the appended reference samples.
 */
package ru.yandex.speechkit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

import ru.yandex.speechkit.internal.NativeAudio;

@Implements(EchoCancellingAudioSource.class)
public class ShadowEchoCancellingAudioSource {
    @Implementation
    protected long native_Create(long originalSource) {
        return NativeAudio.createEchoCancelling(originalSource);
    }

    @Implementation
    protected void native_AppendCancellationBuffer(long handle, int channels, int sampleRate, int sampleSize,
                                                   ByteBuffer buffer) {
        final ByteBuffer view = buffer.duplicate();
        final byte[] pcm = new byte[view.remaining()];
        view.get(pcm);
        NativeAudio.appendReference(handle, sampleRate, pcm);
    }

    @Implementation
    protected void native_FinishEchoCancelling(long handle) {
        NativeAudio.finishEchoCancelling(handle);
    }

    @Implementation
    protected void native_Subscribe(long handle, long listener) {
        NativeAudio.subscribe(handle, listener);
    }

    @Implementation
    protected void native_Unsubsribe(long handle, long listener) {
        NativeAudio.unsubscribe(handle, listener);
    }

    @Implementation
    protected void native_Destroy(long handle) {
        NativeAudio.destroyProcessing(handle);
    }
}

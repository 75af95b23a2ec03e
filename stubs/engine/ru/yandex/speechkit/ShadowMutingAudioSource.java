/*
 * Part of the engine stand-in (see ru.yandex.speechkit.internal.Engine): a muting source is a
 * native source over the wrapped one that passes zeros while muted.
 */
package ru.yandex.speechkit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.yandex.speechkit.internal.NativeAudio;

@Implements(MutingAudioSource.class)
public class ShadowMutingAudioSource {
    @Implementation
    protected long native_Create(long originalSource) {
        return NativeAudio.createMuting(originalSource);
    }

    @Implementation
    protected void native_Destroy(long handle) {
        NativeAudio.destroyProcessing(handle);
    }

    @Implementation
    protected void native_MuteAudio(long handle, boolean muted) {
        NativeAudio.mute(handle, muted);
    }

    @Implementation
    protected void native_Subscribe(long handle, long listener) {
        NativeAudio.subscribe(handle, listener);
    }

    @Implementation
    protected void native_Unsubsribe(long handle, long listener) {
        NativeAudio.unsubscribe(handle, listener);
    }
}

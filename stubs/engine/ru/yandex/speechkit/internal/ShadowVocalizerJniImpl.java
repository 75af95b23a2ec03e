/*
 * Part of the engine stand-in (see Engine): stands in for the native online vocalizer behind
 * VocalizerJniImpl, an EngineVocalizer per handle (see it for what it does and which options the
 * stand-in ignores). native_Create's parameters mean what OnlineVocalizer passes, in its order;
 * the synthesizing mode comes as TextSynthesizingMode's ordinal (APPEND 0, INTERRUPT 1).
 */
package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each native call looks up its handle through Engine and forwards the call to that
 * EngineVocalizer, skipping a handle that yields null. native_Create packs its arguments into
 * Options and registers a new vocalizer. native_Destroy destroys the vocalizer before it releases
 * the handle.
 */
@Implements(VocalizerJniImpl.class)
public class ShadowVocalizerJniImpl {
    private static EngineVocalizer vocalizer(long handle) {
        return Engine.get(handle, EngineVocalizer.class);
    }

    @Implementation
    protected long native_Create(long listenerHandle, String language, String voice, String emotion, float speed,
                                 String soundFormat, boolean autoPlay, String quality, float serverRequestVolume,
                                 long sessionHandle, long requestTimeoutMs, long chunkTimeoutMs) {
        final EngineVocalizer.Options options = new EngineVocalizer.Options();
        options.listener = listenerHandle;
        options.language = language;
        options.voice = voice;
        options.emotion = emotion;
        options.speed = speed;
        options.soundFormat = soundFormat;
        options.autoPlay = autoPlay;
        options.quality = quality;
        options.volume = serverRequestVolume;
        options.session = sessionHandle;
        options.requestTimeoutMs = requestTimeoutMs;
        options.chunkTimeoutMs = chunkTimeoutMs;
        return Engine.register(new EngineVocalizer(options));
    }

    @Implementation
    protected void native_Prepare(long handle) {
        final EngineVocalizer vocalizer = vocalizer(handle);
        if (vocalizer != null) {
            vocalizer.prepare();
        }
    }

    @Implementation
    protected void native_Synthesize(long handle, String text, int mode) {
        final EngineVocalizer vocalizer = vocalizer(handle);
        if (vocalizer != null) {
            vocalizer.synthesize(text, mode);
        }
    }

    @Implementation
    protected void native_Cancel(long handle) {
        final EngineVocalizer vocalizer = vocalizer(handle);
        if (vocalizer != null) {
            vocalizer.cancel();
        }
    }

    @Implementation
    protected void native_Play(long handle) {
        final EngineVocalizer vocalizer = vocalizer(handle);
        if (vocalizer != null) {
            vocalizer.play();
        }
    }

    @Implementation
    protected void native_Destroy(long handle) {
        final EngineVocalizer vocalizer = vocalizer(handle);
        if (vocalizer != null) {
            vocalizer.destroy();
        }
        Engine.release(handle);
    }
}

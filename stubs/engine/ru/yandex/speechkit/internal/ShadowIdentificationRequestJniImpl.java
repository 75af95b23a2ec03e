/*
 * Part of the engine stand-in (see Engine): stands in for the native voice biometry
 * identification request behind IdentificationRequestJniImpl, an EngineVoiceRequest per handle,
 * for the group whose uuid native_Create gets.
 */
package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each native_ call looks up the EngineVoiceRequest registered by native_Create, passing a null
 * speaker, and forwards to it. An unknown handle is ignored, and destroy still releases it.
 */
@Implements(IdentificationRequestJniImpl.class)
public class ShadowIdentificationRequestJniImpl {
    private static EngineVoiceRequest request(long handle) {
        return Engine.get(handle, EngineVoiceRequest.class);
    }

    @Implementation
    protected long native_Create(long session, long audioSourceHandle, long listenerHandle, String group) {
        return Engine.register(new EngineVoiceRequest(session, audioSourceHandle, listenerHandle, null, group));
    }

    @Implementation
    protected void native_Start(long handle) {
        final EngineVoiceRequest request = request(handle);
        if (request != null) {
            request.start();
        }
    }

    @Implementation
    protected void native_StopRecording(long handle) {
        final EngineVoiceRequest request = request(handle);
        if (request != null) {
            request.stopRecording();
        }
    }

    @Implementation
    protected void native_Cancel(long handle) {
        final EngineVoiceRequest request = request(handle);
        if (request != null) {
            request.cancel();
        }
    }

    @Implementation
    protected void native_Destroy(long handle) {
        final EngineVoiceRequest request = request(handle);
        if (request != null) {
            request.destroy();
        }
        Engine.release(handle);
    }
}

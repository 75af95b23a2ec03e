/*
 * Part of the engine stand-in (see Engine): stands in for the native voice biometry registration
 * request behind RegistrationRequestJniImpl, an EngineVoiceRequest per handle. native_Create gets
 * the speaker id, then the group uuid, in the order BiometryGroup passes them (not what the
 * native parameter names say).
 */
package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RegistrationRequestJniImpl.class)
public class ShadowRegistrationRequestJniImpl {
    private static EngineVoiceRequest request(long handle) {
        return Engine.get(handle, EngineVoiceRequest.class);
    }

    @Implementation
    protected long native_Create(long chainSession, long audioSourceHandle, long listenerHandle, String speaker,
                                 String group) {
        return Engine.register(new EngineVoiceRequest(chainSession, audioSourceHandle, listenerHandle, speaker, group));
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

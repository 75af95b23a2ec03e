/*
 * Part of the engine stand-in (see Engine): stands in for the native registration listener
 * binding. The binding is a handle naming the adapter, so the biometry request
 * (EngineVoiceRequest) calls its methods as native code would.
 */
package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(RegistrationListenerJniAdapter.class)
public class ShadowRegistrationListenerJniAdapter {
    @RealObject
    private RegistrationListenerJniAdapter real;

    @Implementation
    protected long native_ListenerBindingCreate() {
        return Engine.register(real);
    }

    @Implementation
    protected void native_ListenerBindingDestroy(long handle) {
        Engine.release(handle);
    }
}

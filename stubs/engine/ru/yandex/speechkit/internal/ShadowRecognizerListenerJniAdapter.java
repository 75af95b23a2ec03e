/*
 * Part of the engine stand-in (see Engine): a listener binding is a handle naming the adapter, so
 * the recognizer (EngineRecognizer) calls its ...Internal methods as native code would.
 */
package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(RecognizerListenerJniAdapter.class)
public class ShadowRecognizerListenerJniAdapter {
    @RealObject
    private RecognizerListenerJniAdapter real;

    @Implementation
    protected long native_ListenerBindingCreate() {
        return Engine.register(real);
    }

    @Implementation
    protected void native_ListenerBindingDestroy(long handle) {
        Engine.release(handle);
    }
}

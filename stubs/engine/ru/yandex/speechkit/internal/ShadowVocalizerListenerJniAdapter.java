/*
 * Part of the engine stand-in (see Engine): stands in for the native vocalizer listener binding.
 * The binding is a handle naming the adapter, so the vocalizer (EngineVocalizer) calls its
 * ...Internal methods as native code would.
 */
package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VocalizerListenerJniAdapter.class)
public class ShadowVocalizerListenerJniAdapter {
    @RealObject
    private VocalizerListenerJniAdapter real;

    @Implementation
    protected long native_listenerBindingCreate() {
        return Engine.register(real);
    }

    @Implementation
    protected void native_listenerBindingDestroy(long handle) {
        Engine.release(handle);
    }
}

/*
 * Part of the engine stand-in (see Engine): stands in for the native listener binding of
 * PhraseSpotterListenerJniAdapter. Its handle names the Java adapter, which the stand-in's phrase
 * spotter (ShadowPhraseSpotterJniImpl) calls back through the adapter's private ...Internal methods.
 */
package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(PhraseSpotterListenerJniAdapter.class)
public class ShadowPhraseSpotterListenerJniAdapter {
    @RealObject
    PhraseSpotterListenerJniAdapter real;

    @Implementation
    protected long native_listenerBindingCreate() {
        return Engine.register(real);
    }

    @Implementation
    protected void native_listenerBindingDestroy(long peer) {
        Engine.release(peer);
    }
}

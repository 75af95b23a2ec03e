/*
 * Part of the engine stand-in (see Engine): a NativeToJavaAudioSourceListenerAdapter's handle is a
 * native listener (NativeAudio.JavaListener) that hands a native source's events on to Java.
 */
package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(NativeToJavaAudioSourceListenerAdapter.class)
public class ShadowNativeToJavaAudioSourceListenerAdapter {
    @RealObject
    private NativeToJavaAudioSourceListenerAdapter real;

    @Implementation
    protected long native_Create() {
        return Engine.register(new NativeAudio.JavaListener(real));
    }

    @Implementation
    protected void native_Destroy(long handle) {
        Engine.release(handle);
    }
}

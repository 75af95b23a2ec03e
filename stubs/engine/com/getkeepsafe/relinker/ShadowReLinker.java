/*
 * Part of the engine stand-in (see ru.yandex.speechkit.internal.Engine): the native speech engine
 * can't be had, so loading it only checks that the library asked for is the engine's own.
 */
package com.getkeepsafe.relinker;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReLinker.class)
public class ShadowReLinker {
    static final String ENGINE_LIBRARY = "YandexSpeechKitJni.3.12.2";

    @Implementation
    protected static void loadLibrary(Context context, String library) {
        if (!ENGINE_LIBRARY.equals(library)) {
            throw new UnsatisfiedLinkError("No library " + library + " in the engine stand-in");
        }
    }
}

/*
 * Part of the engine stand-in (see Engine): stands in for the native player listener that
 * SoundPlayerListenerJniAdapter forwards to. The engine passes the handle of a SoundPlayerListener
 * it registered (new SoundPlayerHelper(new SoundPlayerListenerJniAdapter(handle), ...)); each
 * player event goes on to that listener. Destroying the Java holder leaves the handle to its owner.
 */
package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoundPlayerListenerJniAdapter.class)
public class ShadowSoundPlayerListenerJniAdapter {
    private static SoundPlayerListener target(long handle) {
        final Object registered = Engine.get(handle);
        return registered instanceof SoundPlayerListener ? (SoundPlayerListener) registered : null;
    }

    @Implementation
    protected void call_onPlayingBegin(long handle) {
        final SoundPlayerListener listener = target(handle);
        if (listener != null) {
            listener.onPlayingBegin();
        }
    }

    @Implementation
    protected void call_onPlayingDone(long handle) {
        final SoundPlayerListener listener = target(handle);
        if (listener != null) {
            listener.onPlayingDone();
        }
    }

    @Implementation
    protected void call_onPlayerError(long handle, int errorCode) {
        final SoundPlayerListener listener = target(handle);
        if (listener != null) {
            listener.onPlayerError(errorCode);
        }
    }

    @Implementation
    protected void call_onDestroy(long handle) {
    }
}

/*
 * Implements SoundPlayerListener by passing each callback to native code with a handle supplied by
 * the caller. Releasing the holder sends a native destroy call for that handle.
 */
package ru.yandex.speechkit.internal;

public class SoundPlayerListenerJniAdapter extends NativeHandleHolder implements SoundPlayerListener {
    public SoundPlayerListenerJniAdapter(long nativeHandle) {
        super();
        // The handle is adopted, not created, so this object now owns it.
        setNativeHandle(nativeHandle);
    }

    @Override
    public void onPlayingBegin() {
        call_onPlayingBegin(getNativeHandle());
    }

    @Override
    public void onPlayingDone() {
        call_onPlayingDone(getNativeHandle());
    }

    @Override
    public void onPlayerError(int errorCode) {
        call_onPlayerError(getNativeHandle(), errorCode);
    }

    @Override
    protected void destroyHandle(long handle) {
        call_onDestroy(handle);
    }

    private native void call_onPlayingBegin(long handle);
    private native void call_onPlayingDone(long handle);
    private native void call_onPlayerError(long handle, int errorCode);
    private native void call_onDestroy(long handle);
}

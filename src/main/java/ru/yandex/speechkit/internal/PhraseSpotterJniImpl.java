/*
 * Java handle for a native phrase spotter that reads audio through an AudioSourceJniAdapter and
 * reports events through a PhraseSpotterListenerJniAdapter. The constructor passes both peers'
 * native handles to native_Create, so both must still hold live handles at that point. prepare,
 * start and stop then forward to the native object, with no checks on the Java side.
 */
package ru.yandex.speechkit.internal;

import android.support.annotation.NonNull;

public class PhraseSpotterJniImpl extends NativeHandleHolder {
    public PhraseSpotterJniImpl(@NonNull AudioSourceJniAdapter adapter,
            @NonNull PhraseSpotterListenerJniAdapter listener,
            @NonNull String models, boolean enableLogging) {

        setNativeHandle(native_Create(adapter.getNativeHandle(), listener.getNativeHandle(), models, enableLogging));
    }

    @Override
    protected void destroyHandle(long peer) {
        native_Destroy(peer);
    }

    public void prepare() {
        native_Prepare(getNativeHandle());
    }

    public void start() {
        native_Start(getNativeHandle());
    }

    public void stop() {
        native_Stop(getNativeHandle());
        // The stop is also counted in EnergyStats here; the start is counted later, when
        // PhraseSpotterListenerJniAdapter delivers the started event.
        EnergyStats.getInstance().onPhraseSpotterStopped();
    }

    private native long native_Create(long audioSourceImplPeer, long listenerPeer,
            String models, boolean enableLogging);
    private native void native_Destroy(long peer);
    private native void native_Prepare(long nativeHandle);
    private native void native_Start(long nativeHandle);
    private native void native_Stop(long nativeHandle);
}

package ru.yandex.speechkit;

import ru.yandex.speechkit.internal.NativeHandleHolder;

/**
 * A connection to the speech service that recognizers, vocalizers and biometry requests can share.
 */
public class UniProxySession extends NativeHandleHolder {
    public UniProxySession() {
        // The native session is created here, in the constructor. destroyHandle releases it.
        setNativeHandle(native_Create());
    }

    @Override
    protected void destroyHandle(long nativeHandle) {
        native_Destroy(nativeHandle);
    }

    private native long native_Create();

    private native void native_Destroy(long nativeHandle);
}

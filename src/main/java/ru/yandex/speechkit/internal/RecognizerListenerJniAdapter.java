/*
 * Adds a native listener binding to RecognizerListenerAdapter; RecognizerJniImpl passes the
 * binding's handle to its native_Create. The binding is owned through a composed
 * NativeHandleHolder, because this class already extends RecognizerListenerAdapter. It is freed by
 * destroy, called from RecognizerJniImpl.destroy or at finalization.
 */
package ru.yandex.speechkit.internal;

import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

import ru.yandex.speechkit.Recognizer;
import ru.yandex.speechkit.RecognizerListener;

// Should be a public class since it's passed to the constructor of the public class RecognizerJniImpl
public final class RecognizerListenerJniAdapter extends RecognizerListenerAdapter {
    @NonNull
    private final NativeHandleHolder nativeHandleHolder = new NativeHandleHolder() {
        @Override
        protected void destroyHandle(long peer) {
            native_ListenerBindingDestroy(peer);
        }
    };

    public RecognizerListenerJniAdapter(
            @NonNull final RecognizerListener listener,
            @NonNull final WeakReference<Recognizer> recognizerRef
    ) {
        super(listener, recognizerRef);
        nativeHandleHolder.setNativeHandle(native_ListenerBindingCreate());
    }

    public void destroy() {
        // Repeated calls do nothing after the first, because the holder resets its handle to 0
        // once it has been released.
        nativeHandleHolder.destroy();
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        destroy();
    }

    public long getNativeHandle() {
        // Returns 0 once destroy has run.
        return nativeHandleHolder.getNativeHandle();
    }

    private native long native_ListenerBindingCreate();
    private native void native_ListenerBindingDestroy(long peer);
}

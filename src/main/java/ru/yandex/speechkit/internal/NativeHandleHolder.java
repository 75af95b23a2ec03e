/*
 * Owns a single native pointer, where 0 means none, and frees it once through the subclass's
 * destroyHandle, on an explicit destroy or at finalization.
 */
package ru.yandex.speechkit.internal;

public abstract class NativeHandleHolder {
    private long nativeHandle = 0L;

    public void setNativeHandle(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    public void destroy() {
        // Resetting to 0 after freeing turns repeated destroy calls and the later finalize into
        // no-ops.
        if (nativeHandle != 0L) {
            destroyHandle(nativeHandle);
            nativeHandle = 0L;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        destroy();
    }

    abstract protected void destroyHandle(long nativeHandle);
}

/*
 * Java face of the native recognizer. The constructor packs an audio source handle, a listener
 * handle, a language, a model and many options into one native_Create call. The Recognizer methods
 * then forward to the resulting handle, logging each call. The listener adapter is kept so that
 * destroy can release its native binding right after the recognizer's own handle. No Java-side
 * state or checks guard the order of prepare, startRecording, stopRecording and cancel.
 */
package ru.yandex.speechkit.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.yandex.speechkit.Language;
import ru.yandex.speechkit.Recognizer;
import ru.yandex.speechkit.UniProxySession;

public class RecognizerJniImpl extends NativeHandleHolder implements Recognizer {
    /**
     * A strong reference ties the listener binding's lifetime to this recognizer, so destroy can
     * release the binding.
     */
    @NonNull
    private final RecognizerListenerJniAdapter listenerJniAdapter;

    public RecognizerJniImpl(
            @NonNull final AudioSourceJniAdapter audioSourceJniAdapter,
            @NonNull final RecognizerListenerJniAdapter listenerJniAdapter,
            @NonNull final Language language,
            @NonNull final String model,

            // recognizer options:
            final boolean allowStrongLanguage,
            final boolean finishAfterFirstUtterance,
            final long recordingTimeoutMs,
            final long inactiveTimeoutMs,
            final long waitForResultTimeoutMs,
            final boolean waitForConnection,
            @NonNull final String soundFormat,
            final int encodingBitrate,
            final int encodingComplexity,
            final boolean disableAntimat,
            final boolean vadEnabled,
            final long silenceBetweenUtterancesMs,
            final boolean enablePunctuation,
            final boolean requestBiometry,
            final boolean enableMusicRecognition,
            final String grammar,
            @Nullable final UniProxySession session,
            final float newEnergyWeight,
            final long reachabilityTimeoutMs,
            final boolean enableManualPunctuation
    ) {
        this.listenerJniAdapter = listenerJniAdapter;
        // Arguments are positional and must follow native_Create's parameter order. The language
        // is sent as its string value, and a missing session is sent as handle 0.
        setNativeHandle(native_Create(
                audioSourceJniAdapter.getNativeHandle(),
                listenerJniAdapter.getNativeHandle(),
                language.getValue(),
                model,
                allowStrongLanguage,
                finishAfterFirstUtterance,
                recordingTimeoutMs,
                inactiveTimeoutMs,
                waitForResultTimeoutMs,
                waitForConnection,
                soundFormat,
                encodingBitrate,
                encodingComplexity,
                disableAntimat,
                vadEnabled,
                silenceBetweenUtterancesMs,
                enablePunctuation,
                requestBiometry,
                enableMusicRecognition,
                grammar,
                session == null ? 0 : session.getNativeHandle(),
                newEnergyWeight,
                reachabilityTimeoutMs,
                enableManualPunctuation
        ));
    }

    @Override
    public void destroy() {
        // The recognizer handle is freed first, while its listener binding still exists, and the
        // binding is freed after it. Because NativeHandleHolder.finalize calls destroy, this
        // override also runs at finalization.
        super.destroy();
        listenerJniAdapter.destroy();
    }

    @Override
    protected void destroyHandle(long peer) {
        // native_Cancel is issued on the handle before native_Destroy, so freeing the recognizer
        // always goes through the cancel step.
        native_Cancel(peer);
        native_Destroy(peer);
    }

    @Override
    public void prepare() {
        SKLog.logMethod();
        native_Prepare(getNativeHandle());
    }

    @Override
    public void startRecording() {
        SKLog.logMethod();
        native_StartRecording(getNativeHandle());
    }

    @Override
    public void stopRecording() {
        SKLog.logMethod();
        native_StopRecording(getNativeHandle());
    }

    @Override
    public void cancel() {
        SKLog.logMethod();
        // Cancel leaves the handle alive; only destroy frees the native recognizer.
        native_Cancel(getNativeHandle());
    }

    private native void native_Cancel(long nativeHandle);
    private native void native_Destroy(long nativeHandle);
    protected native long native_Create(
            long audioSource,
            long listener,
            String language,
            String model,
            boolean allignVoiceActivityBuffer,
            boolean finishAfterFirstUtterance,
            long recordingTimeoutMs,
            long inactiveTimeoutMs,
            long waitForResultTimeoutMs,
            boolean waitForConnection,
            String soundFormat,
            int encodingBitrate,
            int encodingComplexity,
            boolean disableAntimat,
            boolean vadEnabled,
            long silenceBetweenUtterancesMs,
            boolean enablePunctuation,
            boolean requestBiometry,
            boolean enableMusicRecognition,
            String grammar,
            long session,
            float newEnergyWeight,
            long reachabilityTimeoutMs,
            boolean enableManualPunctuation);
    private native void native_Prepare(long nativeHandle);
    private native void native_StartRecording(long nativeHandle);
    private native void native_StopRecording(long nativeHandle);
}

/*
 * A public identification request that builds the native request together with its audio source
 * and listener adapters, then forwards start, cancel and stop to it. All methods are synchronized.
 * Once destroy has cleared the native request, every call does nothing, including another destroy.
 */
package ru.yandex.speechkit.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import ru.yandex.speechkit.AudioSource;
import ru.yandex.speechkit.IdentificationListener;
import ru.yandex.speechkit.UniProxySession;
import ru.yandex.speechkit.VoiceRequest;

public class IdentificationRequest implements VoiceRequest {

    private IdentificationRequestJniImpl identificationRequestJni;

    public IdentificationRequest(@Nullable UniProxySession uniProxySession, @NonNull AudioSource audioSource, @NonNull IdentificationListener identificationListener, @NonNull String uuid) {
        // The listener adapter holds this request only weakly, so pending callbacks do not keep it
        // alive.
        identificationRequestJni = new IdentificationRequestJniImpl(
                uniProxySession,
                new AudioSourceJniAdapter(audioSource),
                new IdentificationListenerJniAdapter(identificationListener, new WeakReference<VoiceRequest>(this)), uuid);
    }

    @Override
    public synchronized void start() {
        if (identificationRequestJni != null) {
            identificationRequestJni.start();
        }
    }

    @Override
    public synchronized void cancel() {
        if (identificationRequestJni != null) {
            identificationRequestJni.cancel();
        }
    }

    @Override
    public synchronized void stopRecording() {
        if (identificationRequestJni != null) {
            identificationRequestJni.stopRecording();
        }
    }

    @Override
    public synchronized void destroy() {
        if (identificationRequestJni != null) {
            identificationRequestJni.destroy();
            identificationRequestJni = null;
        }
    }

}

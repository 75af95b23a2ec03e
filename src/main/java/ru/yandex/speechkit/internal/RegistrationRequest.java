/*
 * Public VoiceRequest for registration that owns a RegistrationRequestJniImpl and forwards start,
 * cancel and stopRecording to it under the object's lock. destroy releases the implementation and
 * nulls the field, after which every other call does nothing.
 */
package ru.yandex.speechkit.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import ru.yandex.speechkit.AudioSource;
import ru.yandex.speechkit.RegistrationListener;
import ru.yandex.speechkit.UniProxySession;
import ru.yandex.speechkit.VoiceRequest;

public class RegistrationRequest implements VoiceRequest {
    private RegistrationRequestJniImpl registerRequestJni;

    public RegistrationRequest(@Nullable UniProxySession chainSession, @NonNull AudioSource audioSource, @NonNull RegistrationListener listener, @NonNull String uuid, @NonNull String apiKey) {
        registerRequestJni = new RegistrationRequestJniImpl(
                chainSession,
                new AudioSourceJniAdapter(audioSource),
                new RegistrationListenerJniAdapter(listener, new WeakReference<VoiceRequest>(RegistrationRequest.this)),
                uuid,
                apiKey
        );
    }

    @Override
    public synchronized void start() {
        if (null != registerRequestJni) {
            registerRequestJni.start();
        }
    }

    @Override
    public synchronized void cancel() {
        if (null != registerRequestJni) {
            registerRequestJni.cancel();
        }
    }

    @Override
    public synchronized void stopRecording() {
        if (null != registerRequestJni) {
            registerRequestJni.stopRecording();
        }
    }

    @Override
    public synchronized void destroy() {
        if (null != registerRequestJni) {
            registerRequestJni.destroy();
            // Nulling the field after destroy keeps a second destroy, or any later start, from
            // reaching a released native object.
            registerRequestJni = null;
        }
    }
}

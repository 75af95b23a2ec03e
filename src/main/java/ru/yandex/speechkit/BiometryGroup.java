/*
 * Ties a biometry group id to an optional session and produces voice requests scoped to that
 * group. A Builder collects the id and, optionally, the session, and build fixes both. Each
 * factory call passes them into a new RegistrationRequest or IdentificationRequest, so every
 * request from one group shares the same session object.
 */
package ru.yandex.speechkit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.yandex.speechkit.internal.IdentificationRequest;
import ru.yandex.speechkit.internal.RegistrationRequest;

public class BiometryGroup {

    @NonNull
    private final String biometryGroupUuid;

    /**
     * Null when the builder never set a session; the factory methods pass it on unchecked, so the
     * request then receives null.
     */
    @Nullable
    private UniProxySession uniProxySession;

    /**
     * Private so instances come only from Builder.build.
     */
    private BiometryGroup(
        @NonNull final String biometryGroupUuid,
        @Nullable final UniProxySession uniProxySession
    ){
        this.biometryGroupUuid = biometryGroupUuid;
        this.uniProxySession = uniProxySession;
    }

    /**
     * Returns biometry group uuid
     */
    @NonNull
    public String getBiometryGroupUuid() {
        return biometryGroupUuid;
    }

    /**
     * Returns biometry session
     */
    @Nullable
    public UniProxySession getUniProxySession() {
        return uniProxySession;
    }

    /**
     * Creates a registration request for a speaker in this biometry group
     *
     * @return {@link VoiceRequest} object used for registration
     */
    public VoiceRequest createRegistrationRequest(
        @NonNull String speakerPartitionId,
        @NonNull AudioSource audioSource,
        @NonNull RegistrationListener listener
    ) {
        // Registration also takes the speaker partition id, which identification does not.
        return new RegistrationRequest(
            uniProxySession,
            audioSource,
            listener,
            speakerPartitionId,
            biometryGroupUuid
        );
    }

    /**
     * Creates an identification request against this biometry group
     *
     * @return {@link VoiceRequest} object used for identification
     */
    public VoiceRequest createIdentificationRequest(
        @NonNull AudioSource audioSource,
        @NonNull IdentificationListener listener
    ) {
        return new IdentificationRequest(
            uniProxySession,
            audioSource,
            listener,
            biometryGroupUuid
        );
    }

    public static class Builder {

        @NonNull
        private final String biometryGroupUuid;

        @Nullable
        private UniProxySession uniProxySession;

        public Builder(@NonNull final String biometryGroupUuid) {
            this.biometryGroupUuid = biometryGroupUuid;
        }


        public Builder setUniProxySession(
            @NonNull final UniProxySession uniProxySession
        ) {
            this.uniProxySession = uniProxySession;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new group from the builder's current
         * values.
         */
        public BiometryGroup build() {
            return new BiometryGroup(biometryGroupUuid, uniProxySession);
        }
    }
}

/*
 * Holds the start, cancel and finish sounds and provides a generic builder base that fills them.
 * Builder fields start from the defaults in DefaultEarconsBundle, so creating any builder loads
 * those assets. Each setter passes its buffer through preprocessEarcon, which decodes Opus to PCM
 * where needed. The self-typed parameter lets subclass builders chain setters and still get their
 * own type back through getThis.
 */
package ru.yandex.speechkit;

import android.support.annotation.NonNull;

import ru.yandex.speechkit.internal.OggOpusDecoder;

public abstract class Earcons {
    private final @NonNull
    SoundBuffer startEarcon;

    private final @NonNull
    SoundBuffer cancelEarcon;

    private final @NonNull
    SoundBuffer finishEarcon;

    protected Earcons(
            @NonNull final SoundBuffer startEarcon,
            @NonNull final SoundBuffer cancelEarcon,
            @NonNull final SoundBuffer finishEarcon) {
        this.startEarcon = startEarcon;
        this.cancelEarcon = cancelEarcon;
        this.finishEarcon = finishEarcon;
    }

    @NonNull
    public SoundBuffer getStartEarcon() {
        return startEarcon;
    }

    @NonNull
    public SoundBuffer getCancelEarcon() {
        return cancelEarcon;
    }

    @NonNull
    public SoundBuffer getFinishEarcon() { return finishEarcon; }

    protected static abstract class BaseBuilder<T extends BaseBuilder<T>> {
        @NonNull
        protected SoundBuffer startEarcon = DefaultEarconsBundle.getStartEarcon();

        @NonNull
        protected SoundBuffer cancelEarcon = DefaultEarconsBundle.getCancelEarcon();

        @NonNull
        protected SoundBuffer finishEarcon = DefaultEarconsBundle.getFinishEarcon();

        @NonNull
        public T setStartEarcon(@NonNull final SoundBuffer soundBuffer) throws Exception {
            startEarcon = preprocessEarcon(soundBuffer);
            return getThis();
        }

        @NonNull
        public T setCancelEarcon(@NonNull final SoundBuffer soundBuffer) throws Exception {
            cancelEarcon = preprocessEarcon(soundBuffer);
            return getThis();
        }

        @NonNull
        public T setFinishEarcon(@NonNull final SoundBuffer soundBuffer) throws Exception {
            finishEarcon = preprocessEarcon(soundBuffer);
            return getThis();
        }

        /**
         * PCM is returned as given and OPUS is decoded into a new buffer. Any other format throws,
         * as does an Opus buffer the decoder cannot read. A buffer missing either its data or its
         * sound info is returned unchanged without a format check.
         */
        @NonNull
        protected SoundBuffer preprocessEarcon(@NonNull final SoundBuffer soundBuffer) throws Exception {
            if (null != soundBuffer.getData() && null != soundBuffer.getSoundInfo()) {
                SoundFormat format =  soundBuffer.getSoundInfo().getFormat();
                if (SoundFormat.PCM.equals(format)) {
                    return soundBuffer;
                } else if (SoundFormat.OPUS.equals(format)) {
                    SoundBuffer decoded = OggOpusDecoder.decode(soundBuffer.getData());
                    if (null != decoded) {
                        return decoded;
                    } else {
                        throw new Exception("Could not decode opus buffer");
                    }
                }
                throw new Exception("Invalid sound format");
            }
            return soundBuffer;
        }

        /**
         * Subclasses return this, typed as their own builder, so chained calls keep the subclass
         * type.
         */
        @NonNull
        protected abstract T getThis();
    }
}

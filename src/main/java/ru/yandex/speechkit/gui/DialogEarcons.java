/*
 * Adds a fourth sound, the wait earcon, to the shared Earcons set of start, cancel and finish
 * sounds. The builder always takes the wait earcon from DefaultEarconsBundle, while the other
 * three come from the fields it inherits from Earcons.BaseBuilder.
 */
package ru.yandex.speechkit.gui;

import android.support.annotation.NonNull;

import ru.yandex.speechkit.DefaultEarconsBundle;
import ru.yandex.speechkit.Earcons;
import ru.yandex.speechkit.SoundBuffer;

/**
 * The dialog's sounds: the start, cancel and finish earcons, and the wait earcon the error screen
 * plays.
 */
final class DialogEarcons extends Earcons {
    @NonNull
    private final SoundBuffer waitEarcon;

    private DialogEarcons(@NonNull SoundBuffer startEarcon,
                          @NonNull SoundBuffer cancelEarcon,
                          @NonNull SoundBuffer finishEarcon,
                          @NonNull SoundBuffer waitEarcon) {
        super(startEarcon, cancelEarcon, finishEarcon);
        this.waitEarcon = waitEarcon;
    }

    @NonNull
    SoundBuffer getWaitEarcon() {
        return waitEarcon;
    }

    static final class Builder extends Earcons.BaseBuilder<Builder> {
        /**
         * Final and without a setter, so this builder cannot change the wait earcon; it is read
         * when the Builder is constructed.
         */
        @NonNull
        private final SoundBuffer waitEarcon = DefaultEarconsBundle.getWaitEarcon();

        @NonNull
        DialogEarcons build() {
            return new DialogEarcons(startEarcon, cancelEarcon, finishEarcon, waitEarcon);
        }

        /**
         * Supplies the self type that BaseBuilder is parameterized with, so the base can hand back
         * this Builder rather than itself.
         */
        @NonNull
        @Override
        protected Builder getThis() {
            return this;
        }
    }
}

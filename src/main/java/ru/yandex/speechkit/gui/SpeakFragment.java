package ru.yandex.speechkit.gui;

import android.support.annotation.NonNull;

import ru.yandex.speechkit.AudioProcessingMode;
import ru.yandex.speechkit.AudioSource;
import ru.yandex.speechkit.AutoStartStopAudioSource;
import ru.yandex.speechkit.EchoCancellingAudioSource;
import ru.yandex.speechkit.MutingAudioSource;
import ru.yandex.speechkit.OnlineRecognizer;
import ru.yandex.speechkit.Recognizer;
import ru.yandex.speechkit.SpeechKit;
import ru.yandex.speechkit.gui.util.ConfigUtils;

/**
 * The speak screen, listening through an OnlineRecognizer set up from the dialog's settings.
 */
public final class SpeakFragment extends BaseSpeakFragment {

    /**
     * In the MUTE and ECHO_CANCEL modes the microphone is wrapped in the processing source that
     * BaseSpeakFragment mutes or feeds with the start earcon; the wrapper owns the microphone
     * source and destroys it with itself.
     */
    @NonNull
    @Override
    protected Recognizer createRecognizer(@NonNull ConfigUtils config) {
        // Stored in the base field so the base screen knows which recognizer is running.
        isPlatformRecognizer = config.isUsePlatformRecognizer();
        final OnlineRecognizer.Builder builder = new OnlineRecognizer.Builder(
                config.getLanguage(), config.getModel(), new GuiRecognizerListener())
                .setUsePlatformRecognizer(isPlatformRecognizer);

        // Cleared first, so a build in NONE mode does not keep the processing sources left by an
        // earlier build.
        mutingAudioSource = null;
        echoCancellingAudioSource = null;
        if (AudioProcessingMode.MUTE.equals(config.getAudioProcessingMode())) {
            mutingAudioSource = new MutingAudioSource(createMicrophoneSource());
            builder.setAudioSource(mutingAudioSource);
        } else if (AudioProcessingMode.ECHO_CANCEL.equals(config.getAudioProcessingMode())) {
            echoCancellingAudioSource = new EchoCancellingAudioSource(createMicrophoneSource());
            builder.setAudioSource(echoCancellingAudioSource);
        }
        // In NONE mode no audio source is set on the builder.
        return builder.build();
    }

    @NonNull
    private static AudioSource createMicrophoneSource() {
        // Each call builds a new microphone source, so every wrapper owns its own.
        return new AutoStartStopAudioSource.Builder(SpeechKit.getInstance().getContext()).build();
    }
}

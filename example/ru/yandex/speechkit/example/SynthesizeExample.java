/*
 * Example: an app's part in speech synthesis, run under Robolectric. The native engine and the
 * speech service are the stand-ins in stubs/engine; the service speaks the tone alphabet, so the
 * phrase comes back as tones.
 *
 *   mvn -q test -Dtest=SynthesizeExample [-Dexample.text="some words"]
 *
 * It initializes the library, synthesizes the phrase with OnlineVocalizer (auto play on), prints
 * each listener event, and how much audio reached the player (Robolectric's AudioTrack takes it
 * without playing it, and reports no playback position, so playing done does not come there).
 */
package ru.yandex.speechkit.example;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicLong;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.Language;
import ru.yandex.speechkit.OnlineVocalizer;
import ru.yandex.speechkit.SpeechKit;
import ru.yandex.speechkit.TextSynthesizingMode;
import ru.yandex.speechkit.Vocalizer;
import ru.yandex.speechkit.VocalizerListener;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SynthesizeExample {
    private volatile boolean synthesized;
    private volatile boolean playing;
    private volatile boolean failed;

    @Test
    public void synthesizePhrase() throws Exception {
        final String text = System.getProperty("example.text", "hello world");
        SpeechKit.getInstance().init(RuntimeEnvironment.getApplication(), "example-api-key");
        final AtomicLong bytes = new AtomicLong();
        final AtomicLong playedMs = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            bytes.addAndGet(data.length);
            playedMs.addAndGet(data.length * 1000L / (2L * format.getSampleRate() * format.getChannelCount()));
        });

        final OnlineVocalizer vocalizer = new OnlineVocalizer.Builder(Language.ENGLISH, new VocalizerListener() {
            @Override
            public void onSynthesisDone(Vocalizer vocalizer) {
                System.out.println("synthesis done");
                synthesized = true;
            }

            @Override
            public void onPlayingBegin(Vocalizer vocalizer) {
                System.out.println("playing begins");
                playing = true;
            }

            @Override
            public void onPlayingDone(Vocalizer vocalizer) {
                System.out.println("playing done");
            }

            @Override
            public void onVocalizerError(Vocalizer vocalizer, Error error) {
                System.out.println("error " + error.getCode() + ": " + error.getMessage());
                failed = true;
            }
        }).build();
        vocalizer.prepare();
        vocalizer.synthesize(text, TextSynthesizingMode.APPEND);

        // Listener events are posted to the main looper, which Robolectric runs only when asked.
        // The player is fed as it plays: wait until its audio stops coming.
        final long deadline = System.currentTimeMillis() + 30000;
        long last = -1;
        while (!failed && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            final long now = bytes.get();
            if (synthesized && playing && now == last) {
                break;
            }
            last = now;
            Thread.sleep(200);
        }
        vocalizer.destroy();
        System.out.println("The player got " + playedMs.get() + " ms of audio for \"" + text + "\"");
    }
}

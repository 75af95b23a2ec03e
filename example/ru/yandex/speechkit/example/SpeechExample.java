/*
 * Example: an app's part in online recognition and speech synthesis, run under Robolectric. The
 * native engine and the speech service are the stand-ins in stubs/engine; the service hears and
 * speaks a tone alphabet, so the default input, example/tones.wav beside this folder, says "ok" in
 * it, and a synthesized phrase comes back as tones.
 *
 *   mvn -q test -Dtest=SpeechExample [-Dexample.wav=path/to/16-kHz-16-bit-mono.wav] [-Dexample.text="some words"]
 *
 * recognizeWav initializes the library, recognizes the WAV file, and prints each listener event
 * and the best text. synthesizePhrase synthesizes the phrase with OnlineVocalizer (auto play on)
 * and prints each listener event and how much audio reached the player.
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
import ru.yandex.speechkit.OnlineModel;
import ru.yandex.speechkit.OnlineRecognizer;
import ru.yandex.speechkit.OnlineVocalizer;
import ru.yandex.speechkit.Recognition;
import ru.yandex.speechkit.Recognizer;
import ru.yandex.speechkit.RecognizerListener;
import ru.yandex.speechkit.SpeechKit;
import ru.yandex.speechkit.TextSynthesizingMode;
import ru.yandex.speechkit.Track;
import ru.yandex.speechkit.Vocalizer;
import ru.yandex.speechkit.VocalizerListener;
import ru.yandex.speechkit.util.FileWavAudioSource;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeechExample {
    /**
     * Set by the listener when recognition ends, whether with a result or an error. It is volatile
     * because the wait loop reads it between sleeps.
     */
    private volatile boolean finished;
    /**
     * Holds the latest partial or final text. It starts empty, so the last line prints an empty
     * text when no result arrives.
     */
    private String bestText = "";
    private volatile boolean played;
    private volatile boolean failed;

    @Test
    public void recognizeWav() throws Exception {
        // A relative default path is resolved against the working directory of the test run.
        final String wav = System.getProperty("example.wav", "example/tones.wav");
        // init has to come before the recognizer is built.
        SpeechKit.getInstance().init(RuntimeEnvironment.getApplication(), "example-api-key");

        final OnlineRecognizer recognizer = new OnlineRecognizer.Builder(Language.ENGLISH, OnlineModel.QUERIES,
                new RecognizerListener() {
                    @Override
                    public void onRecordingBegin(Recognizer recognizer) {
                        System.out.println("recording begins");
                    }

                    @Override
                    public void onPowerUpdated(Recognizer recognizer, float power) {
                        System.out.println("power " + power);
                    }

                    @Override
                    public void onSpeechDetected(Recognizer recognizer) {
                        System.out.println("speech detected");
                    }

                    @Override
                    public void onSpeechEnds(Recognizer recognizer) {
                        System.out.println("speech ends");
                    }

                    @Override
                    public void onRecordingDone(Recognizer recognizer) {
                        System.out.println("recording done");
                    }

                    @Override
                    public void onPartialResults(Recognizer recognizer, Recognition results, boolean isFinal) {
                        System.out.println((isFinal ? "final results: " : "partial results: ")
                                + results.getBestResultText());
                        // Each partial result overwrites the one before, so the last event to
                        // arrive wins.
                        bestText = results.getBestResultText();
                    }

                    @Override
                    public void onRecognitionDone(Recognizer recognizer) {
                        System.out.println("recognition done");
                        // This is one of the two events that end the wait loop.
                        finished = true;
                    }

                    @Override
                    public void onRecognizerError(Recognizer recognizer, Error error) {
                        System.out.println("error " + error.getCode() + ": " + error.getMessage());
                        // An error ends the wait too, so a failed run does not sit out the full 30
                        // s.
                        finished = true;
                    }

                    @Override
                    public void onMusicResults(Recognizer recognizer, Track track) {
                        System.out.println("music results");
                    }
                })
                .setAudioSource(new FileWavAudioSource.Builder(wav).build())
                .build();
        // prepare comes before startRecording.
        recognizer.prepare();
        recognizer.startRecording();

        // Listener events are posted to the main looper, which Robolectric runs only when asked
        // (and its clock stands still, so the wait of at most 30 s is counted in sleeps).
        for (int i = 0; i < 3000 && !finished; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Runs after a timeout too, so the recognizer is destroyed even when no end event came.
        recognizer.destroy();
        System.out.println("Best text: " + bestText);
    }

    @Test
    public void synthesizePhrase() throws Exception {
        final String text = System.getProperty("example.text", "hello world");
        SpeechKit.getInstance().init(RuntimeEnvironment.getApplication(), "example-api-key");
        // AtomicLong, because the player may report data on a thread other than the test thread.
        final AtomicLong playedMs = new AtomicLong();
        // Registered before the vocalizer is built, so no audio is played before the listener is
        // in place.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // Turns bytes into milliseconds for 2-byte samples: 16000 Hz mono gives 32000 bytes/s,
            // so 3200 bytes count as 100 ms. Integer division drops under 1 ms for each chunk.
            playedMs.addAndGet(data.length * 1000L / (2L * format.getSampleRate() * format.getChannelCount()));
        });

        final OnlineVocalizer vocalizer = new OnlineVocalizer.Builder(Language.ENGLISH, new VocalizerListener() {
            @Override
            public void onSynthesisDone(Vocalizer vocalizer) {
                System.out.println("synthesis done");
            }

            @Override
            public void onPlayingBegin(Vocalizer vocalizer) {
                System.out.println("playing begins");
            }

            @Override
            public void onPlayingDone(Vocalizer vocalizer) {
                System.out.println("playing done");
                // Only the end of playing ends the wait. The end of synthesis alone does not.
                played = true;
            }

            @Override
            public void onVocalizerError(Vocalizer vocalizer, Error error) {
                System.out.println("error " + error.getCode() + ": " + error.getMessage());
                // An error ends the wait as well.
                failed = true;
            }
        }).build();
        vocalizer.prepare();
        // On a fresh vocalizer nothing is queued yet, so APPEND just starts this phrase.
        vocalizer.synthesize(text, TextSynthesizingMode.APPEND);

        // Wait (at most 30 s, counted in sleeps) until the player is done.
        for (int i = 0; i < 3000 && !played && !failed; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Runs after a timeout too.
        vocalizer.destroy();
        System.out.println("The player got " + playedMs.get() + " ms of audio for \"" + text + "\"");
    }
}

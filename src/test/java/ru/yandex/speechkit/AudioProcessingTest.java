/*
 * Robolectric tests of two audio source wrappers fed from generated WAV files. Collector
 * subscribes to a source, gathers every data chunk and releases await once the source stops. One
 * test mutes a MutingAudioSource, checks that the output keeps the input length at zero RMS, then
 * checks that an online recognizer on it reports no speech. The other appends a reference signal
 * to an EchoCancellingAudioSource and checks that the matching leading span is silenced while the
 * word after it still decodes.
 */
package ru.yandex.speechkit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.yandex.speechkit.internal.ToneAlphabet;
import ru.yandex.speechkit.util.FileWavAudioSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioProcessingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test builds its sources and recognizer on an initialised
        // SpeechKit.
        SpeechKit.getInstance().init(RuntimeEnvironment.getApplication(), "key");
    }

    private FileWavAudioSource wavSource(byte[] pcm) throws Exception {
        // RecognitionEvents.wav is given the temporary folder and the PCM, and its result goes to
        // the builder as the file to read.
        return new FileWavAudioSource.Builder(RecognitionEvents.wav(folder.getRoot(), pcm)).build();
    }

    /** A Java listener that keeps what it hears until the source stops. */
    private static final class Collector implements AudioSourceListener {
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        /**
         * Counted down on the first stop only; further stops leave it at zero.
         */
        final CountDownLatch stopped = new CountDownLatch(1);

        @Override public void onAudioSourceStarted(AudioSource source) { }
        @Override public void onAudioSourceStopped(AudioSource source) { stopped.countDown(); }
        @Override public void onAudioSourceError(AudioSource source, Error error) { }

        @Override
        public void onAudioSourceData(AudioSource source, ByteBuffer data) {
            final byte[] chunk = new byte[data.remaining()];
            data.get(chunk);
            pcm.write(chunk, 0, chunk.length);
        }

        byte[] await() throws InterruptedException {
            // Fails the test if no stop arrives within ten seconds, instead of blocking the run
            // forever.
            assertTrue(stopped.await(10, TimeUnit.SECONDS));
            return pcm.toByteArray();
        }
    }

    @Test
    public void mutedSourcePassesSilence() throws Exception {
        final byte[] phrase = RecognitionEvents.tones("hi", 0, 100);
        final MutingAudioSource muting = new MutingAudioSource(wavSource(phrase));
        muting.muteAudio(true);
        final Collector collector = new Collector();
        muting.subscribe(collector);
        final byte[] heard = collector.await();
        muting.unsubscribe(collector);
        // Muting keeps the stream length: every input byte still arrives, only zeroed.
        assertEquals(phrase.length, heard.length);
        // An RMS of exactly 0 with zero tolerance requires every sample heard to be zero.
        assertEquals(0.0, ToneAlphabet.rms(heard, 0, heard.length), 0.0);

        final RecognitionEvents events = new RecognitionEvents();
        final OnlineRecognizer recognizer = new OnlineRecognizer.Builder(Language.ENGLISH, OnlineModel.QUERIES, events)
                .setAudioSource(muting).build();
        // The same muting source, now unsubscribed from the collector, feeds the recognizer, so it
        // again hears only zeros.
        recognizer.startRecording();
        events.await("error");
        recognizer.destroy();
        // The recorded events serve as the assertion message, so a failure shows what arrived
        // instead of the expected error.
        assertTrue(events.events.toString(), events.events.contains("error " + Error.ERROR_NO_SPEECH_DETECTED));
    }

    @Test
    public void echoCancellingRemovesAppendedReference() throws Exception {
        final byte[] echo = ToneAlphabet.synthesize("hi", 1f, 1f);
        final EchoCancellingAudioSource source = new EchoCancellingAudioSource(wavSource(RecognitionEvents.tones("hi yo", 0, 0)));
        final ByteBuffer reference = ByteBuffer.allocateDirect(echo.length);
        // Flipping sets the position to 0 and the limit to the echo length, so the whole echo is
        // readable when the buffer is handed over.
        reference.put(echo).flip();
        source.appendCancellationBuffer(new SoundInfo(SoundFormat.PCM, 1, 16000, 2), reference);
        final Collector collector = new Collector();
        source.subscribe(collector);
        final byte[] heard = collector.await();
        // Only the first echo.length bytes, the span the reference covers, must be silent; the
        // rest still carries the input.
        assertEquals(0.0, ToneAlphabet.rms(heard, 0, echo.length), 0.0);
        final ToneAlphabet.Decoder decoder = new ToneAlphabet.Decoder();
        decoder.feed(heard);
        // The decoder is fed everything heard, and its best hypothesis must be only the word after
        // the cancelled span.
        assertEquals("yo", decoder.hypotheses().get(0).text);
    }
}

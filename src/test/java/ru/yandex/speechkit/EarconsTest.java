/*
 * Tests earcon sounds and AudioHelper playback under Robolectric. TestEarcons is a minimal Earcons
 * subclass whose builder lets a test supply its own sound. The tests check the bundled start
 * sound's format and length, that an Ogg Opus earcon is decoded to PCM while a truncated one is
 * rejected, and that AudioHelper writes a whole sound to the AudioTrack and then calls its
 * completion. The last test steps the main looper clock by hand to check when each completion
 * fires after a second sound starts during the first.
 */
package ru.yandex.speechkit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import ru.yandex.speechkit.util.AudioHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EarconsTest {
    static final class TestEarcons extends Earcons {
        TestEarcons(Builder b) {
            // The builder's setters have already decoded any Opus sound, so Earcons receives the
            // PCM results.
            super(b.startEarcon, b.cancelEarcon, b.finishEarcon);
        }

        static final class Builder extends BaseBuilder<Builder> {
            /**
             * Returning the concrete builder lets the chained BaseBuilder setters keep this type.
             */
            @Override
            protected Builder getThis() {
                return this;
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        SpeechKit.getInstance().init(RuntimeEnvironment.getApplication(), "key");
    }

    @Test
    public void defaultStartEarconDecodesToPcm() {
        final SoundBuffer start = DefaultEarconsBundle.getStartEarcon();
        assertEquals(SoundFormat.PCM, start.getSoundInfo().getFormat());
        assertEquals(16000, start.getSoundInfo().getSampleRate());
        final long ms = SoundBuffer.calculateDurationMs(start);
        // The duration is derived from data length and format, so this range also checks the
        // decoded sample count.
        assertTrue("duration " + ms, ms >= 150 && ms <= 300);
    }

    @Test
    public void builderDecodesOpusAndRejectsBrokenOpus() throws Exception {
        final byte[] ogg;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("sounds/finish.ogg")) {
            ogg = new byte[in.available()];
            // A single read must fill the array sized by available(), so a short read fails here
            // instead of feeding a partial file to the decoder.
            assertEquals(ogg.length, in.read(ogg));
        }
        // The SoundInfo marks the bytes as Opus; the builder is expected to turn them into PCM.
        final SoundInfo opus = new SoundInfo(SoundFormat.OPUS, 1, 16000, 2);
        final Earcons earcons = new TestEarcons(new TestEarcons.Builder().setStartEarcon(new SoundBuffer(ogg, opus)));
        assertEquals(SoundFormat.PCM, earcons.getStartEarcon().getSoundInfo().getFormat());
        // More than 4000 bytes shows that decoding produced real audio, not an empty buffer.
        assertTrue(earcons.getStartEarcon().getData().length > 4000);
        try {
            // Only the setter is called, so decoding, and its failure on half a file, happen in
            // setStartEarcon before any Earcons exists.
            new TestEarcons.Builder().setStartEarcon(new SoundBuffer(Arrays.copyOf(ogg, ogg.length / 2), opus));
            fail("a broken Ogg Opus buffer must be rejected");
        } catch (Exception expected) {
            assertEquals("Could not decode opus buffer", expected.getMessage());
        }
    }

    @Test
    public void audioHelperPlaysBufferAndCompletes() throws Exception {
        final SoundBuffer sound = DefaultEarconsBundle.getCancelEarcon();
        final AtomicInteger played = new AtomicInteger();
        // Robolectric's AudioTrack shadow reports each written chunk; summing the lengths checks
        // that the whole buffer reached the track.
        final ShadowAudioTrack.OnAudioDataWrittenListener heard = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(heard);
        final AtomicBoolean completed = new AtomicBoolean();
        AudioHelper.getInstance().playSound(sound, () -> completed.set(true));
        // Both the completion and the full byte count are awaited, since either may arrive first.
        MainLooper.idleUntil("the sound to play out", () -> completed.get() && played.get() == sound.getData().length);
        ShadowAudioTrack.removeAudioDataListener(heard);
        assertEquals(sound.getData().length, played.get());
        assertTrue(completed.get());
    }

    @Test
    public void replacedSoundsTimerDoesNotCompleteTheNextSound() {
        final SoundBuffer sound = DefaultEarconsBundle.getCancelEarcon();
        final long ms = SoundBuffer.calculateDurationMs(sound);
        final List<String> completed = new ArrayList<>();
        AudioHelper.getInstance().playSound(sound, () -> completed.add("first"));
        // Timeline: the first sound starts at 0 and the second at ms/2. At ms + 10 only "first"
        // has completed. By 2*ms + 10, past the second sound's end at 1.5*ms, "second" has
        // completed too.
        idleFor(ms / 2);
        AudioHelper.getInstance().playSound(sound, () -> completed.add("second"));
        idleFor(ms / 2 + 10);
        assertEquals(Arrays.asList("first"), completed);
        idleFor(ms);
        assertEquals(Arrays.asList("first", "second"), completed);
    }

    private static void idleFor(long ms) {
        // Advances only the paused main looper's clock, without the real sleeps MainLooper adds to
        // each step.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}

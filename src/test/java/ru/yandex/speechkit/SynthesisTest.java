/*
 * Drives OnlineVocalizer and SoundPlayerHelper under Robolectric. Every byte written to the faked
 * AudioTrack is captured and decoded back to text with the tone alphabet, so tests check both what
 * was played and the listener events. Vocalizer callbacks go into events, heard() decodes what has
 * played so far, and await runs the main looper until a condition holds. Tests cover playback,
 * disabled auto-play, empty text, interruption, one done report per utterance, and use after
 * destroy.
 */
package ru.yandex.speechkit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import ru.yandex.speechkit.internal.SoundPlayerHelper;
import ru.yandex.speechkit.internal.SoundPlayerListener;
import ru.yandex.speechkit.internal.ToneAlphabet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SynthesisTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Appends each AudioTrack write under the buffer's own lock; heard() takes the same lock, so
     * it never reads played in the middle of a write.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };
    private final VocalizerListener listener = new VocalizerListener() {
        @Override public void onSynthesisDone(Vocalizer v) { events.add("synthesized"); }
        @Override public void onPlayingBegin(Vocalizer v) { events.add("begin"); }
        @Override public void onPlayingDone(Vocalizer v) { events.add("played"); }
        @Override public void onVocalizerError(Vocalizer v, Error error) { events.add("error " + error.getCode()); }
    };

    @Before
    public void setUp() throws Exception {
        SpeechKit.getInstance().init(RuntimeEnvironment.getApplication(), "key");
        // ShadowAudioTrack keeps its listeners in static state, so this one is removed in tearDown
        // so other tests do not feed this buffer.
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    private OnlineVocalizer.Builder builder() {
        return new OnlineVocalizer.Builder(Language.ENGLISH, listener);
    }

    /** What the AudioTrack was given, read back with the tone alphabet. */
    private String heard() {
        final ToneAlphabet.Decoder decoder = new ToneAlphabet.Decoder();
        synchronized (played) {
            decoder.feed(played.toByteArray());
        }
        final List<ToneAlphabet.Hypothesis> hypotheses = decoder.hypotheses();
        // The first hypothesis is taken as the text heard; if nothing decodes, the result is "".
        return hypotheses.isEmpty() ? "" : hypotheses.get(0).text;
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // The events list is the wait's description, so any message made from it shows what has
        // arrived.
        MainLooper.idleUntil(events, condition);
    }

    @Test
    public void synthesizedPhraseIsPlayed() throws Exception {
        final OnlineVocalizer vocalizer = builder().build();
        vocalizer.prepare();
        vocalizer.synthesize("hi yo", TextSynthesizingMode.APPEND);
        await(() -> events.contains("played"));
        assertEquals("hi yo", heard());
        // Synthesis done must be reported, and playback must begin before it ends.
        assertTrue(events.toString(), events.contains("synthesized") && events.indexOf("begin") < events.indexOf("played"));
        vocalizer.destroy();
    }

    @Test
    public void withoutAutoPlayOnlyPlayPlays() throws Exception {
        // No prepare call here: synthesize alone must start synthesis.
        final OnlineVocalizer vocalizer = builder().setAutoPlay(false).build();
        vocalizer.synthesize("ok", TextSynthesizingMode.APPEND);
        await(() -> events.contains("synthesized"));
        // 200 ms more shows that nothing plays before play() is called.
        MainLooper.idleFor(200);
        assertEquals(Arrays.asList("synthesized"), events);
        assertEquals("", heard());
        vocalizer.play();
        // heard() is polled inside the condition because audio can arrive after the begin event.
        await(() -> events.contains("begin") && heard().equals("ok"));
        vocalizer.destroy();
    }

    @Test
    public void emptyTextIsAnError() throws Exception {
        final OnlineVocalizer vocalizer = builder().build();
        vocalizer.synthesize("", TextSynthesizingMode.APPEND);
        await(() -> !events.isEmpty());
        MainLooper.idleFor(100);
        // Exactly one event: empty text fails with no synthesis or playback events.
        assertEquals(Arrays.asList("error " + Error.ERROR_NO_TEXT_TO_SYNTHESIZE), events);
        vocalizer.destroy();
    }

    @Test
    public void interruptCancelsWhatPlays() throws Exception {
        final OnlineVocalizer vocalizer = builder().build();
        // A long phrase makes the interrupt land while it is still playing.
        vocalizer.synthesize("abcdefghijklmnop", TextSynthesizingMode.APPEND);
        await(() -> events.contains("begin"));
        vocalizer.synthesize("zz", TextSynthesizingMode.INTERRUPT);
        await(() -> heard().endsWith("zz"));
        MainLooper.idleFor(100);
        final String heard = heard();
        // The start of the first phrase was heard, its last letter p never was, and zz played
        // after the cut.
        assertTrue(heard, heard.startsWith("a") && heard.endsWith("zz") && !heard.contains("p"));
        // Playback begins once for each phrase.
        assertEquals(events.toString(), 2, Collections.frequency(events, "begin"));
        vocalizer.destroy();
    }

    @Test
    public void playerReportsEachUtteranceDoneAfterItsLastBuffer() throws Exception {
        final SoundPlayerHelper player = new SoundPlayerHelper(new SoundPlayerListener() {
            @Override public void onPlayingBegin() { events.add("begin"); }
            @Override public void onPlayingDone() { events.add("played"); }
            @Override public void onPlayerError(int error) { events.add("error " + error); }
        }, 16000, 1, 2);
        final SoundBuffer chunk = new SoundBuffer(new byte[3200], new SoundInfo(SoundFormat.PCM, 1, 16000, 2));
        player.play(chunk);
        // Marks the end of the utterance; done is reported only after its last buffer has played.
        player.setAllSoundSent();
        await(() -> events.contains("played"));

        // The next utterance comes in two buffers, and the first one plays out before the second.
        player.play(chunk);
        // The first buffer plays out within these 200 ms, but no done is reported because
        // setAllSoundSent has not been called.
        MainLooper.idleFor(200);
        assertEquals(Arrays.asList("begin", "played"), events);
        player.play(chunk);
        player.setAllSoundSent();
        await(() -> events.size() == 3);
        // begin is reported only once for the player here, while played comes once per utterance.
        assertEquals(Arrays.asList("begin", "played", "played"), events);
        player.releaseAudioTrack();
    }

    @Test
    public void callsAfterDestroyAreLoggedAndIgnored() throws Exception {
        final OnlineVocalizer vocalizer = builder().build();
        vocalizer.destroy();
        // Both calls after destroy must give no events and no audio, only the log message checked
        // below.
        vocalizer.synthesize("hi", TextSynthesizingMode.APPEND);
        vocalizer.play();
        MainLooper.idleFor(300);
        assertTrue(events.isEmpty());
        assertEquals("", heard());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.msg != null && item.msg.contains("OnlineVocalizer has been destroyed");
        }
        assertTrue(logged);
    }
}

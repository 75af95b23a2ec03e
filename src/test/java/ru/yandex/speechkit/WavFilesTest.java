/*
 * Tests FileWavAudioSource and WriteWavAudioSource. WAV files are either built byte by byte or
 * recorded from a faked microphone, then played to RecordingListener instances from
 * MicrophoneSourcesTest. Each listener's event names, chunk count and collected bytes are compared
 * with the data that was written. wav() writes a 44-byte header in front of the data,
 * microphoneHears() sets up SpeechKit, the permission and the microphone, and tearDown clears the
 * microphone source. The tests cover chunked playback, several listeners and replay, rejecting a
 * non-WAV file, a write-then-replay round trip, and a listener that unsubscribes inside its own
 * callback.
 */
package ru.yandex.speechkit;

import android.Manifest;
import android.app.Application;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import ru.yandex.speechkit.util.FileWavAudioSource;
import ru.yandex.speechkit.util.WriteWavAudioSource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WavFilesTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private static byte[] samples(int length) {
        final byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // i*7 cast to byte gives a pattern that changes from byte to byte, so a dropped,
            // repeated or misplaced chunk shows in the comparisons; i=37 gives 259, stored as 3.
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    /** An 8 kHz 16-bit mono WAV file of data, with the bytes of the chunks that follow it. */
    private File wav(byte[] data, byte[] chunksAfter) throws Exception {
        // RIFF fields are little-endian; the 44 bytes hold the RIFF, fmt and data chunk headers.
        final ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 4 for WAVE, 24 for fmt and 8 for
        // the data header make 36, plus the data and the chunks that follow. The fmt fields are
        // PCM format 1, 1 channel, 8000 Hz, 16000 bytes per second, 2-byte blocks and 16 bits.
        header.put("RIFF".getBytes()).putInt(36 + data.length + chunksAfter.length).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data.length);
        final File wav = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(header.array());
            out.write(data);
            out.write(chunksAfter);
        }
        return wav;
    }

    private static Application microphoneHears(byte[] pcm) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        SpeechKit.getInstance().init(app, "key");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecognitionEvents.microphoneHears(pcm);
        return app;
    }

    @Test
    public void fileSourcePlaysWavChunkByChunkThenStops() throws Exception {
        // 8000 bytes at 8 kHz, 16-bit mono are half a second of audio.
        final byte[] data = samples(8000);
        final File wav = wav(data, new byte[0]);

        final FileWavAudioSource source = new FileWavAudioSource.Builder(wav.getPath()).build();
        final MicrophoneSourcesTest.RecordingListener listener = new MicrophoneSourcesTest.RecordingListener();
        source.subscribe(listener);
        MainLooper.idleUntil("stop", () -> listener.events.contains("stopped"));

        assertEquals(8000, source.getSoundInfo().getSampleRate());
        assertEquals(2, source.getSoundInfo().getSampleSize());
        // events lists data once, while chunks counts the separate deliveries.
        assertEquals("[started, data, stopped]", listener.events.toString());
        // The 8000 bytes arrive in three deliveries; the chunk size is set by the source.
        assertEquals(3, listener.chunks);
        assertArrayEquals(data, listener.bytes());
    }

    @Test
    public void fileSourceGivesEachListenerTheDataAndReplaysOnlyIt() throws Exception {
        final byte[] data = samples(16000);
        // A LIST chunk follows the data chunk, and each listener must receive only the data bytes,
        // not this trailing chunk.
        final File wav = wav(data, "LIST\4\0\0\0INFO".getBytes("US-ASCII"));
        final FileWavAudioSource source = new FileWavAudioSource.Builder(wav.getPath()).build();
        final MicrophoneSourcesTest.RecordingListener first = new MicrophoneSourcesTest.RecordingListener();
        final MicrophoneSourcesTest.RecordingListener beside = new MicrophoneSourcesTest.RecordingListener();
        source.subscribe(first);
        source.subscribe(beside);
        // Both listeners are subscribed before the first run, and the test waits on that run
        // through beside.
        MainLooper.idleUntil("first run", () -> beside.events.contains("stopped"));
        source.unsubscribe(first);
        source.unsubscribe(beside);
        final MicrophoneSourcesTest.RecordingListener second = new MicrophoneSourcesTest.RecordingListener();
        // After every listener has left, a new subscriber must get the file again from its start.
        source.subscribe(second);
        MainLooper.idleUntil("second run", () -> second.events.contains("stopped"));

        assertArrayEquals(data, first.bytes());
        assertArrayEquals(data, beside.bytes());
        assertArrayEquals(data, second.bytes());
    }

    @Test
    public void fileThatIsNotWavFailsToBuild() throws Exception {
        final File text = folder.newFile("notes.wav");
        Files.write(text.toPath(), "just some text, no header here at all".getBytes());
        try {
            // A file without a RIFF/WAVE header must make build throw IllegalStateException.
            new FileWavAudioSource.Builder(text.getPath()).build();
            fail("built a source over a text file");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void writeSourceSavesWhatManualSourceHeard() throws Exception {
        // 32000 bytes are one second at 16 kHz, 16-bit mono; after them the faked microphone gives
        // silence.
        final byte[] heard = samples(32000);
        final Application app = microphoneHears(heard);
        final File out = folder.newFile("out.wav");
        final WriteWavAudioSource writer = new WriteWavAudioSource.Builder(
                new ManualStartStopAudioSource.Builder(app).build(), out.getPath()).build();
        final MicrophoneSourcesTest.RecordingListener listener = new MicrophoneSourcesTest.RecordingListener();
        writer.subscribe(listener);
        // The manual microphone records only between start and stop, both called on the writer.
        writer.start();
        MainLooper.idleUntil("all audio", () -> listener.bytes().length >= heard.length);
        writer.stop();
        MainLooper.idleUntil("stop", () -> listener.events.contains("stopped"));
        // The file is saved only after stopped has been seen, so the whole recording is in it.
        writer.saveToWavFile();

        final FileWavAudioSource replay = new FileWavAudioSource.Builder(out.getPath()).build();
        final MicrophoneSourcesTest.RecordingListener replayed = new MicrophoneSourcesTest.RecordingListener();
        replay.subscribe(replayed);
        MainLooper.idleUntil("replay", () -> replayed.events.contains("stopped"));
        assertEquals(16000, replay.getSoundInfo().getSampleRate());
        // The file must hold exactly what the listener got. The recording can be longer than
        // heard, because the microphone keeps giving silence until stop, so only its prefix is
        // compared with heard.
        assertArrayEquals(listener.bytes(), replayed.bytes());
        assertArrayEquals(heard, Arrays.copyOf(replayed.bytes(), heard.length));
    }

    @Test
    public void writeSourceListenerMayUnsubscribeInItsOwnCallback() throws Exception {
        final byte[] heard = samples(32000);
        final Application app = microphoneHears(heard);
        final WriteWavAudioSource writer = new WriteWavAudioSource.Builder(
                new AutoStartStopAudioSource.Builder(app).build(), folder.newFile().getPath()).build();
        final MicrophoneSourcesTest.RecordingListener leaving = new MicrophoneSourcesTest.RecordingListener() {
            @Override
            public synchronized void onAudioSourceData(AudioSource source, ByteBuffer buffer) {
                super.onAudioSourceData(source, buffer);
                // Unsubscribes while the writer is delivering to it; the writer must handle this
                // and keep delivering to staying.
                writer.unsubscribe(this);
            }
        };
        final MicrophoneSourcesTest.RecordingListener staying = new MicrophoneSourcesTest.RecordingListener();
        writer.subscribe(leaving);
        writer.subscribe(staying);
        // Waits until staying has 3200 bytes, 100 ms at 16 kHz, 16-bit mono.
        MainLooper.idleUntil("audio", () -> staying.bytes().length >= 3200);
        writer.unsubscribe(staying);

        // A single chunk shows that unsubscribing inside the callback stopped any further
        // deliveries.
        assertEquals(1, leaving.chunks);
        assertArrayEquals(Arrays.copyOf(heard, staying.bytes().length), staying.bytes());
    }
}

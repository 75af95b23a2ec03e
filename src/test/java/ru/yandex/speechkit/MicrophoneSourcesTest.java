/*
 * Tests microphone-backed audio sources against Robolectric's AudioRecord. setUp feeds it a
 * counting byte pattern, so any gap or reordering in the delivered data shows up.
 * RecordingListener logs started, the first data, stopped and errors as words, and collects every
 * chunk. The tests check that the auto source starts with its first subscriber and delivers
 * contiguous whole chunks, that the manual source delivers only between start and stop, and that a
 * denied RECORD_AUDIO permission yields a single error and no start.
 */
package ru.yandex.speechkit;

import android.Manifest;
import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneSourcesTest {
    private Application app;

    /**
     * Records every event as a word; data chunks are kept in order.
     */
    static class RecordingListener implements AudioSourceListener {
        /**
         * Written from callbacks and read by the test thread, so a concurrent list is used.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        /**
         * Guarded by the listener's lock together with data.
         */
        int chunks;

        @Override
        public void onAudioSourceStarted(AudioSource audioSource) {
            events.add("started");
        }

        @Override
        public void onAudioSourceStopped(AudioSource audioSource) {
            events.add("stopped");
        }

        @Override
        public void onAudioSourceError(AudioSource audioSource, Error error) {
            events.add("error " + error.getCode());
        }

        @Override
        public synchronized void onAudioSourceData(AudioSource audioSource, ByteBuffer buffer) {
            final byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            data.write(bytes, 0, bytes.length);
            chunks++;
            // Only the first chunk adds "data", so the event list stays short enough to compare as
            // a string.
            if (!events.contains("data")) {
                events.add("data");
            }
        }

        /**
         * Synchronized with onAudioSourceData, so a snapshot never sees a half-written chunk.
         */
        synchronized byte[] bytes() {
            return data.toByteArray();
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SpeechKit.getInstance().init(app, "key");
        // The microphone hears the bytes 0, 1, 2, ... in order for two seconds.
        final byte[] counting = new byte[64000];
        for (int i = 0; i < counting.length; i++) {
            // The cast wraps every 256 bytes, giving 0..127, then -128..-1, and so on;
            // assertContiguous expects the same wrap.
            counting[i] = (byte) i;
        }
        RecognitionEvents.microphoneHears(counting);
    }

    @After
    public void tearDown() {
        // Clears the fed source so the next test's microphone starts from its own setup.
        ShadowAudioRecord.clearSource();
    }

    private static void assertContiguous(byte[] bytes) {
        for (int i = 1; i < bytes.length; i++) {
            // Each byte must be one more than the previous, with byte wraparound; for example, 127
            // must be followed by -128.
            assertEquals("sample " + i, (byte) (bytes[i - 1] + 1), bytes[i]);
        }
    }

    @Test
    public void autoSourceRecordsFromFirstSubscriberUntilLast() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final AutoStartStopAudioSource source = new AutoStartStopAudioSource.Builder(app)
                .setBufferCaptureTimeout(20).build();
        final RecordingListener listener = new RecordingListener();

        source.subscribe(listener);
        // Waits for at least three chunks' worth of bytes.
        MainLooper.idleUntil("data", () -> listener.bytes().length >= 3 * 640);
        source.unsubscribe(listener);
        final RecordingListener late = new RecordingListener();
        source.subscribe(late);
        // A second listener subscribes after the first leaves, and the sleep gives the source time
        // to react; only the first listener's events are asserted.
        Thread.sleep(100);

        assertEquals("started", listener.events.get(0));
        assertEquals("data", listener.events.get(1));
        // The first byte is 0, so delivery began at the start of the fed pattern with nothing
        // dropped before it.
        assertEquals(0, listener.bytes()[0]);
        assertContiguous(listener.bytes());
        assertEquals(0, listener.bytes().length % 640);
        source.unsubscribe(late);
    }

    @Test
    public void manualSourceDeliversOnlyBetweenStartAndStop() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final ManualStartStopAudioSource source = new ManualStartStopAudioSource.Builder(app).build();
        final RecordingListener listener = new RecordingListener();
        source.subscribe(listener);
        Thread.sleep(100);
        // Without a start call, subscribing alone must produce no event within 100 ms.
        assertTrue(listener.events.isEmpty());

        source.start();
        MainLooper.idleUntil("data", () -> listener.bytes().length > 0);
        source.stop();
        MainLooper.idleUntil("stop", () -> listener.events.contains("stopped"));
        final int heard = listener.bytes().length;
        Thread.sleep(100);

        // The byte count taken after stopped must not grow in the next 100 ms, so no data follows
        // the stop.
        assertEquals(heard, listener.bytes().length);
        // Exact order required: one start, data, one stop and nothing else.
        assertEquals("[started, data, stopped]", listener.events.toString());
        assertContiguous(listener.bytes());
    }

    @Test
    public void recordingWithoutPermissionFails() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        final AutoStartStopAudioSource source = new AutoStartStopAudioSource.Builder(app).build();
        final RecordingListener listener = new RecordingListener();
        source.subscribe(listener);
        MainLooper.idleUntil("error", () -> !listener.events.isEmpty());
        // The permission error must be the only event; the source never reports started.
        assertEquals("[error " + Error.ERROR_AUDIO_PERMISSIONS + "]", listener.events.toString());
        assertFalse(listener.events.contains("started"));
    }
}

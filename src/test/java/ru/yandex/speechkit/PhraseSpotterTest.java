/*
 * Runs PhraseSpotter against a two-phrase model file and a faked microphone that hears "hi open
 * sesame", and checks which listener events come out and in what order. setUp initializes
 * SpeechKit, grants the recording permission, writes the model and installs the microphone source,
 * and tearDown removes that source again. The tests also cover a missing model file and the end of
 * the energy statistics thread that start begins.
 */
package ru.yandex.speechkit;

import android.Manifest;
import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.yandex.speechkit.internal.EnergyStats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhraseSpotterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final PhraseSpotterListener listener = new PhraseSpotterListener() {
        @Override
        public void onPhraseSpotterStarted(PhraseSpotter spotter) {
            events.add("started");
        }

        @Override
        public void onPhraseSpotted(PhraseSpotter spotter, String phrase, int confidence) {
            // A confidence outside 1 to 100 is appended to the event text, so the exact list
            // comparisons also catch an out-of-range value.
            events.add("spotted " + phrase + (confidence > 0 && confidence <= 100 ? "" : " bad confidence " + confidence));
        }

        @Override
        public void onPhraseSpotterError(PhraseSpotter spotter, Error error) {
            events.add("error " + error.getCode());
        }
    };
    private String model;

    @Before
    public void setUp() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        SpeechKit.getInstance().init(app, "key");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final File file = folder.newFile("model.txt");
        // One phrase per line; only "open sesame" is in the audio.
        Files.write(file.toPath(), "hey there\nopen sesame\n".getBytes(StandardCharsets.UTF_8));
        model = file.getPath();
        // The microphone hears 200 ms of silence, "hi open sesame" in the tone alphabet, then silence.
        RecognitionEvents.microphoneHears(RecognitionEvents.tones("hi open sesame", 200, 0));
    }

    @After
    public void tearDown() {
        // Robolectric keeps the source provider in static state, so it is cleared to keep later
        // tests from inheriting it.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void spotsThePhraseHeardAfterStart() throws Exception {
        final PhraseSpotter spotter = new PhraseSpotter.Builder(model, listener).build();
        spotter.prepare();
        spotter.start();
        // Waits for the started and spotted events, then 200 more ms so that an extra spot or
        // error would show in the exact comparison.
        MainLooper.idleUntil("spotted", () -> events.size() >= 2);
        MainLooper.idleFor(200);
        spotter.destroy();
        assertEquals(Arrays.asList("started", "spotted open sesame"), events);
    }

    @Test
    public void missingModelIsAModelError() throws Exception {
        final PhraseSpotter spotter = new PhraseSpotter.Builder(new File(folder.getRoot(), "none.txt").getPath(), listener).build();
        // Only prepare is called: the model error must be reported without start.
        spotter.prepare();
        MainLooper.idleUntil("error", () -> !events.isEmpty());
        spotter.destroy();
        assertEquals(Collections.singletonList("error " + Error.ERROR_MODEL), events);
    }

    @Test
    public void stopEndsTheEnergyStatsThreadThatStartBegan() throws Exception {
        final PhraseSpotter spotter = new PhraseSpotter.Builder(model, listener).build();
        spotter.prepare();
        spotter.start();
        MainLooper.idleUntil("started", () -> events.contains("started"));
        // Reads the private thread field of the EnergyStats singleton by reflection, because the
        // test needs the thread object itself to join it.
        final Field field = EnergyStats.class.getDeclaredField("thread");
        field.setAccessible(true);
        final Thread stats = (Thread) field.get(EnergyStats.getInstance());
        assertTrue(stats.isAlive());
        spotter.stop();
        // The join is limited to 5 s, so a thread that never ends fails the assertion instead of
        // hanging the test.
        stats.join(5000);
        assertFalse(stats.isAlive());
        spotter.destroy();
    }
}

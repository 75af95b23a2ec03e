/*
 * Drives OnlineRecognizer end to end under Robolectric and asserts the exact sequence of listener
 * callbacks that RecognitionEvents records. The audio comes either from a WAV file of
 * tone-alphabet speech or from a faked microphone. Each test builds its recognizer through
 * builder(), which shares one RecognitionEvents instance and sets a 3 s result timeout. The
 * recognizer is kept in its field so tearDown can destroy it. Tests then run the main looper until
 * an expected event arrives and compare orderings for success, voice-activity end, manual stop,
 * silence, no network, an empty key, cancel and use after destroy.
 */
package ru.yandex.speechkit;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.yandex.speechkit.util.FileWavAudioSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnlineRecognitionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final RecognitionEvents events = new RecognitionEvents();
    private Application app;
    /** Held for the whole test: events of a collected recognizer are dropped. */
    private OnlineRecognizer recognizer;

    @Before
    public void setUp() throws Exception {
        // SpeechKit is a singleton, so every test initializes it here with a key;
        // emptyApiKeyGivesInvalidApiKey replaces that key afterwards.
        app = RuntimeEnvironment.getApplication();
        SpeechKit.getInstance().init(app, "key");
    }

    @After
    public void tearDown() {
        if (recognizer != null) {
            recognizer.destroy();
        }
    }

    /**
     * Every recognizer reports to the same events listener; the 3 s setting bounds how long
     * recognition waits for a result.
     */
    private OnlineRecognizer.Builder builder(AudioSource source) {
        return new OnlineRecognizer.Builder(Language.ENGLISH, OnlineModel.QUERIES, events)
                .setAudioSource(source).setWaitForResultTimeout(3, TimeUnit.SECONDS);
    }

    /**
     * Writes pcm to a temporary WAV file and calls prepare before startRecording; the microphone
     * tests call startRecording alone.
     */
    private void recognizeWav(byte[] pcm) throws Exception {
        recognizer = builder(new FileWavAudioSource.Builder(
                RecognitionEvents.wav(folder.getRoot(), pcm)).build()).build();
        recognizer.prepare();
        recognizer.startRecording();
    }

    @Test
    public void recognizesWavFile() throws Exception {
        // 700 ms of trailing silence is 22400 bytes at 32 bytes per ms, giving audio after the
        // phrase in which the end of speech can be seen.
        recognizeWav(RecognitionEvents.tones("hi yo", 0, 700));
        events.await("recognized");
        // Power and partial events can come back in several separate runs, so a LinkedHashSet
        // keeps only each event's first appearance, in arrival order.
        final List<String> firstOccurrences = new ArrayList<>(new LinkedHashSet<>(events.events));
        assertEquals(Arrays.asList("begin", "power", "speech", "partial", "speechEnds", "done", "final hi yo",
                "recognized"), firstOccurrences);
        // Once recording is done, only the final result and the recognition-done callback may
        // follow.
        final int done = events.events.indexOf("done");
        assertEquals(Arrays.asList("final hi yo", "recognized"), events.events.subList(done + 1, events.events.size()));
    }

    @Test
    public void microphoneRecognitionEndsByVad() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 100 ms of silence comes before "ok", and after the phrase the faked microphone keeps
        // returning zeros.
        RecognitionEvents.microphoneHears(RecognitionEvents.tones("ok", 100, 0));
        // There is no prepare call: startRecording alone must start the automatic microphone
        // source.
        recognizer = builder(new AutoStartStopAudioSource.Builder(app).build()).build();
        recognizer.startRecording();
        events.await("recognized");
        assertTrue(events.events.toString(), events.events.indexOf("speechEnds") < events.events.indexOf("done"));
        assertTrue(events.events.contains("final ok"));
    }

    @Test
    public void stopRecordingEndsManualMicrophoneRun() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecognitionEvents.microphoneHears(RecognitionEvents.tones("go", 100, 0));
        final ManualStartStopAudioSource microphone = new ManualStartStopAudioSource.Builder(app).build();
        // With voice activity detection off, no speech event is expected and only stopRecording
        // can end the run.
        recognizer = builder(microphone).setVadEnabled(false).build();
        recognizer.startRecording();
        microphone.start();
        events.await("partial");
        // 300 ms more on the looper lets more audio reach the recognizer before the stop.
        MainLooper.idleFor(300);
        recognizer.stopRecording();
        events.await("recognized");
        microphone.stop();
        assertTrue(events.events.contains("final go"));
        assertFalse(events.events.contains("speech"));
    }

    @Test
    public void silenceGivesNoSpeechDetected() throws Exception {
        // 16000 zero bytes are half a second of silence at 16 kHz, 16-bit mono; the run ends with
        // done and the no-speech error, with no speech or result events.
        recognizeWav(new byte[16000]);
        events.await("error");
        assertEquals(Arrays.asList("begin", "power", "done", "error " + Error.ERROR_NO_SPEECH_DETECTED), events.events);
    }

    @Test
    public void noNetworkGivesNetworkError() throws Exception {
        final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets a disconnected Wi-Fi network as the active one; the expected list holds only the
        // network error, so the failure comes before any recording event.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, false));
        recognizeWav(RecognitionEvents.tones("hi", 0, 0));
        events.await("error");
        assertEquals(Arrays.asList("error " + Error.ERROR_NETWORK), events.events);
    }

    @Test
    public void emptyApiKeyGivesInvalidApiKey() throws Exception {
        // Re-initializing after setUp replaces the key for this test only.
        SpeechKit.getInstance().init(app, "");
        recognizeWav(RecognitionEvents.tones("hi", 0, 0));
        events.await("error");
        assertEquals(Arrays.asList("error " + Error.ERROR_INVALID_API_KEY), events.events);
    }

    @Test
    public void cancelReportsNothingMore() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A long phrase keeps speech going when cancel is called.
        RecognitionEvents.microphoneHears(RecognitionEvents.tones("abcdefgh", 0, 0));
        recognizer = builder(new AutoStartStopAudioSource.Builder(app).build()).build();
        recognizer.startRecording();
        events.await("speech");
        recognizer.cancel();
        // 20 ms lets events already queued on the looper drain before the count is taken; the next
        // 1000 ms must add none.
        MainLooper.idleFor(20);
        final int reported = events.events.size();
        MainLooper.idleFor(1000);
        assertEquals(reported, events.events.size());
    }

    @Test
    public void callsAfterDestroyAreLoggedAndIgnored() throws Exception {
        recognizer = builder(new FileWavAudioSource.Builder(
                RecognitionEvents.wav(folder.getRoot(), RecognitionEvents.tones("hi", 0, 0))).build()).build();
        // The recognizer is destroyed before any other call, so the later prepare and
        // startRecording must produce no callbacks, only a log entry.
        recognizer.destroy();
        recognizer.prepare();
        recognizer.startRecording();
        MainLooper.idleFor(300);
        assertTrue(events.events.isEmpty());
        boolean logged = false;
        // Searches Robolectric's captured log for the destroyed-instance message that the library
        // writes.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.msg != null && item.msg.contains("has been destoyed");
        }
        assertTrue(logged);
    }
}

/*
 * Tests speaker registration and identification in a fresh BiometryGroup, using voices synthesized
 * with ToneAlphabet and written to WAV files. Both listeners log into one shared events list. run
 * clears that list, starts a request, steps the main looper until the last entry is a done or an
 * error, then destroys the request and returns a copy. One test registers two voices and expects a
 * third voice to be identified as "high"; the other expects identification to fail in an empty
 * group.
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
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import ru.yandex.speechkit.internal.ToneAlphabet;
import ru.yandex.speechkit.internal.WavFileHelper;
import ru.yandex.speechkit.util.FileWavAudioSource;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BiometryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by both listeners; entries are words such as "start", "done high" or "error N", and
     * run matches them by prefix.
     */
    private final List<String> events = new ArrayList<>();
    private final RegistrationListener registration = new RegistrationListener() {
        @Override public void onRegistrationStartRecording(VoiceRequest r) { events.add("start"); }
        @Override public void onRegistrationStopRecording(VoiceRequest r) { events.add("stop"); }
        @Override public void onRegistrationDone(VoiceRequest r) { events.add("done"); }
        @Override public void onRegistrationError(VoiceRequest r, Error e) { events.add("error " + e.getCode()); }
    };
    private final IdentificationListener identification = new IdentificationListener() {
        @Override public void onIdentificationStartRecording(VoiceRequest r) { events.add("start"); }
        @Override public void onIdentificationStopRecording(VoiceRequest r) { events.add("stop"); }
        @Override public void onIdentificationError(VoiceRequest r, Error e) { events.add("error " + e.getCode()); }
        @Override public void onIdentificationDone(VoiceRequest r, String speaker) { events.add("done " + speaker); }
    };
    private BiometryGroup group;

    @Before
    public void setUp() throws Exception {
        SpeechKit.getInstance().init(RuntimeEnvironment.getApplication(), "key");
        // A random group id per test keeps the groups of different tests apart.
        group = new BiometryGroup.Builder(UUID.randomUUID().toString()).build();
    }

    /** A WAV file of the voice saying text in the tone alphabet. */
    private AudioSource voice(String text) throws Exception {
        final File file = folder.newFile();
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        final byte[] speech = ToneAlphabet.synthesize(text, 1f, 1f);
        pcm.write(speech, 0, speech.length);
        // The speech is written as mono, 16000 Hz, 2-byte PCM, and the file is then read back
        // through FileWavAudioSource.
        WavFileHelper.writeSoundBufferToWavFile(new SoundInfo(SoundFormat.PCM, 1, 16000, 2), file, pcm);
        return new FileWavAudioSource.Builder(file.getPath()).build();
    }

    /** Starts the request and runs the main looper until it is done or failed. */
    private List<String> run(VoiceRequest request) throws InterruptedException {
        // Clearing first makes the returned list hold only this request's events.
        events.clear();
        request.start();
        // Only the last entry matters; while no event has arrived, the condition is false and the
        // looper keeps stepping.
        MainLooper.idleUntil(events, () -> {
            final String last = events.isEmpty() ? "" : events.get(events.size() - 1);
            return last.startsWith("done") || last.startsWith("error");
        });
        request.destroy();
        // A copy is returned, so the next run's clear does not change what a caller is asserting
        // on.
        return new ArrayList<>(events);
    }

    @Test
    public void identificationPicksTheNearerRegisteredVoice() throws Exception {
        // Registration must report start, stop and done in exactly that order, with no error in
        // between.
        assertEquals(Arrays.asList("start", "stop", "done"),
                run(group.createRegistrationRequest("low", voice("abc"), registration)));
        assertEquals(Arrays.asList("start", "stop", "done"),
                run(group.createRegistrationRequest("high", voice("xyz"), registration)));
        // Identifying the voice "wxy" must name the speaker registered as "high" in its done
        // event.
        assertEquals(Arrays.asList("start", "stop", "done high"),
                run(group.createIdentificationRequest(voice("wxy"), identification)));
    }

    @Test
    public void identificationInEmptyGroupFails() throws Exception {
        // The failure still comes after start and stop, and carries ERROR_BIOMETRY.
        assertEquals(Arrays.asList("start", "stop", "error " + Error.ERROR_BIOMETRY),
                run(group.createIdentificationRequest(voice("abc"), identification)));
    }
}

/*
 * A test RecognizerListener that turns each callback into a short string in events. It also holds
 * helpers the tests share: tones builds tone-alphabet speech as PCM, wav stores PCM as a WAV file,
 * and microphoneHears feeds PCM to Robolectric's faked AudioRecord. Tests read events directly and
 * call await to run the main looper until a given event has been recorded.
 */
package ru.yandex.speechkit;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.yandex.speechkit.internal.ToneAlphabet;
import ru.yandex.speechkit.internal.WavFileHelper;

/** Records a recognizer's events as short strings; power and partial results once in a row. */
public class RecognitionEvents implements RecognizerListener {
    /**
     * Package-private so the tests in this package can read it directly.
     */
    final List<String> events = new ArrayList<>();

    private void add(String event) {
        // A repeat of the last event is dropped unless it is a final result: power, power,
        // partial, partial, power is stored as power, partial, power, while two equal final
        // results are both kept.
        if (events.isEmpty() || !events.get(events.size() - 1).equals(event) || event.startsWith("final")) {
            events.add(event);
        }
    }

    @Override public void onRecordingBegin(Recognizer r) { add("begin"); }
    @Override public void onRecordingDone(Recognizer r) { add("done"); }
    @Override public void onRecognitionDone(Recognizer r) { add("recognized"); }
    @Override public void onPowerUpdated(Recognizer r, float power) { add("power"); }
    @Override public void onSpeechDetected(Recognizer r) { add("speech"); }
    @Override public void onSpeechEnds(Recognizer r) { add("speechEnds"); }
    @Override public void onMusicResults(Recognizer r, Track track) { add("music"); }
    @Override public void onRecognizerError(Recognizer r, Error error) { add("error " + error.getCode()); }

    @Override
    public void onPartialResults(Recognizer r, Recognition results, boolean isFinal) {
        // Every non-final result becomes the same "partial" string, so runs of them collapse under
        // the rule in add; finals carry the best text.
        add(isFinal ? "final " + results.getBestResultText() : "partial");
    }

    /** Runs the main looper until an event starting with prefix arrives. */
    void await(final String prefix) throws InterruptedException {
        // The description object builds its text only in toString, so any message made from it
        // shows events as they are at that moment.
        MainLooper.idleUntil(new Object() {
            @Override
            public String toString() {
                return "'" + prefix + "' in " + events;
            }
        }, () -> {
            for (String event : events) {
                if (event.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** The tone-alphabet phrase after leadMs and before trailMs of silence, as 16 kHz PCM. */
    static byte[] tones(String phrase, int leadMs, int trailMs) {
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // 32 bytes per ms comes from 16000 samples per second at 2 bytes each; 200 ms of lead is
        // 6400 zero bytes.
        pcm.write(new byte[leadMs * 32], 0, leadMs * 32);
        final byte[] speech = ToneAlphabet.synthesize(phrase, 1f, 1f);
        pcm.write(speech, 0, speech.length);
        pcm.write(new byte[trailMs * 32], 0, trailMs * 32);
        return pcm.toByteArray();
    }

    static String wav(File dir, byte[] pcm) throws IOException {
        final File file = File.createTempFile("tones", ".wav", dir);
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(pcm, 0, pcm.length);
        // The header says mono, 16000 Hz and 2 bytes per sample, the same layout tones produces.
        WavFileHelper.writeSoundBufferToWavFile(new SoundInfo(SoundFormat.PCM, 1, 16000, 2), file, data);
        return file.getPath();
    }

    /**
     * Robolectric's microphone hears pcm, then silence, at twice real time (it asks for a new
     * source at every read, so the position is kept outside it).
     */
    public static void microphoneHears(final byte[] pcm) {
        // A one-element array lets the lambda advance the read position across calls.
        final int[] position = {0};
        ShadowAudioRecord.setSourceProvider((AudioRecord record) -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeps size/64 ms for size/32 ms of audio: a 3200-byte read of 100 ms sleeps
                    // 50 ms, hence twice real time.
                    Thread.sleep(size / 64);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Zeroing first makes any part past the end of pcm silent.
                Arrays.fill(data, offset, offset + size, (byte) 0);
                // n is clamped to zero once pcm is used up, so later reads copy nothing but still
                // report size bytes.
                final int n = Math.max(0, Math.min(size, pcm.length - position[0]));
                System.arraycopy(pcm, position[0], data, offset, n);
                position[0] += n;
                return size;
            }
        });
    }
}

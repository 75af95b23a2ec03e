/*
 * Robolectric tests drive RecognizerActivity through the platform SpeechRecognizer path, along
 * with one test on its echo-cancelling start earcon and one on the DialogEarcons builder. setUp
 * initialises SpeechKit, grants the microphone and registers a recognition service, so that the
 * activity can create a platform recognizer. Each test starts the activity, fires callbacks
 * through the shadow of the most recently created recognizer, and then advances the main looper
 * until a fragment is resumed or the activity finishes. Results are then read from the activity's
 * result code and EXTRA_RESULT. FinishCountingEchoCancelling keeps its counts in static fields,
 * which the echo test reads while it waits.
 */
package ru.yandex.speechkit.gui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import ru.yandex.speechkit.AudioProcessingMode;
import ru.yandex.speechkit.EchoCancellingAudioSource;
import ru.yandex.speechkit.MainLooper;
import ru.yandex.speechkit.R;
import ru.yandex.speechkit.RecognitionEvents;
import ru.yandex.speechkit.ShadowEchoCancellingAudioSource;
import ru.yandex.speechkit.SoundBuffer;
import ru.yandex.speechkit.SoundFormat;
import ru.yandex.speechkit.SoundInfo;
import ru.yandex.speechkit.SpeechKit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecognizerActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The key is non-empty because Engine.hasApiKey treats an empty key as missing, and every
        // later engine request would then fail.
        SpeechKit.getInstance().init(app, "key");
        // Granted up front so that start() does not trigger a permission request;
        // refusedMicrophoneShowsTheError denies the permission again before it starts the
        // activity.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A recognition service on the device, so the platform recognizer is available.
        final ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.speech";
        service.serviceInfo.name = "com.example.speech.Service";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
    }

    @After
    public void tearDown() {
        // Clears the audio source set on ShadowAudioRecord, so recorded audio from one test does
        // not carry over to the next.
        ShadowAudioRecord.clearSource();
    }

    /** The engine's echo-cancelling source, keeping the reference's size and counting finishes. */
    @Implements(EchoCancellingAudioSource.class)
    public static class FinishCountingEchoCancelling extends ShadowEchoCancellingAudioSource {
        /**
         * Holds the remaining byte count of the most recent appended reference buffer; each call
         * overwrites it rather than adding to it.
         */
        static final AtomicInteger referenceBytes = new AtomicInteger();
        static final AtomicInteger finished = new AtomicInteger();

        @Override
        @Implementation
        protected void native_AppendCancellationBuffer(long handle, int channels, int sampleRate, int sampleSize,
                                                       ByteBuffer buffer) {
            // Read before delegating, so the count is the buffer's remaining size as the caller
            // passed it.
            referenceBytes.set(buffer.remaining());
            super.native_AppendCancellationBuffer(handle, channels, sampleRate, sampleSize, buffer);
        }

        @Override
        @Implementation
        protected void native_FinishEchoCancelling(long handle) {
            // Counts finish calls; startEarconFinishesEchoCancellingWhenItEnds waits until this
            // count is above zero.
            finished.incrementAndGet();
            super.native_FinishEchoCancelling(handle);
        }
    }

    @Test
    public void recognizesAndReturnsText() {
        final RecognizerActivity activity = start();
        // Before onReadyForSpeech arrives, only the waiting text is visible.
        assertTrue(activity.findViewById(R.id.wait_a_second_text).isShown());

        recognizer().triggerOnReadyForSpeech(new Bundle());
        // Runs the tasks the callback posted to the main looper, so the speak screen has been
        // switched in before the check.
        idle();
        assertTrue(activity.findViewById(R.id.speak_text).isShown());

        recognizer().triggerOnResults(results("hello world"));
        assertResult(activity, "hello world");
    }

    @Test
    @Config(shadows = FinishCountingEchoCancelling.class)
    public void startEarconFinishesEchoCancellingWhenItEnds() throws Exception {
        RecognitionEvents.microphoneHears(new byte[0]);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        final Intent intent = new Intent(app, RecognizerActivity.class)
                .putExtra(RecognizerActivity.EXTRA_AUDIO_PROCESSING_MODE, AudioProcessingMode.ECHO_CANCEL);
        final RecognizerActivity activity = Robolectric.buildActivity(RecognizerActivity.class, intent).setup().get();
        // Blocks until native_FinishEchoCancelling has run at least once, i.e. the start earcon
        // has ended.
        MainLooper.idleUntil("echo cancelling to finish", () -> FinishCountingEchoCancelling.finished.get() > 0);
        // The last reference buffer's size must equal the start earcon's full data length.
        assertEquals(activity.getEarcons().getStartEarcon().getData().length,
                FinishCountingEchoCancelling.referenceBytes.get());
        activity.onBackPressed();
        // Closes the activity so that no recognition is left running after the test.
        idleUntilFinishing(activity);
    }

    @Test
    public void severalHypothesesAreOfferedAndTheTappedOneReturned() {
        final RecognizerActivity activity = start();
        recognizer().triggerOnResults(results("call mom", "call tom"));
        idleUntil(activity, HypothesesFragment.TAG);

        assertEquals("Specify your inquiry", text(activity, R.id.clarify_title_text));
        final ListView list = (ListView) activity.findViewById(R.id.hypotheses_list);
        // One list row per hypothesis, in the order the results bundle gave them, so row 1 is
        // "call tom".
        assertEquals(2, list.getCount());
        shadowOf(list).performItemClick(1);
        assertResult(activity, "call tom");
    }

    @Test
    public void recognizerErrorShowsItsMessageAndRetrySpeaksAgain() {
        final RecognizerActivity activity = start();
        // Kept so that after Retry the test can tell a freshly created recognizer from this one.
        final SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // ERROR_NETWORK is expected to show the ysk_gui_connection_error string.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        idleUntil(activity, ErrorFragment.TAG);
        assertEquals(app.getString(R.string.ysk_gui_connection_error), text(activity, R.id.error_text));

        activity.findViewById(R.id.retry_text).performClick();
        idleUntil(activity, SpeakFragment.TAG);
        assertTrue(ShadowSpeechRecognizer.getLatestSpeechRecognizer() != first);
        // The new recognizer was actually started, because it received a recognizer intent.
        assertNotNull(recognizer().getLastRecognizerIntent());
    }

    @Test
    public void backCancelsAndDestroysTheRecognizer() {
        final RecognizerActivity activity = start();
        activity.onBackPressed();
        idleUntilFinishing(activity);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Cancelling must both give RESULT_CANCELED and destroy the platform recognizer.
        assertTrue(recognizer().isDestroyed());
    }

    @Test
    public void refusedMicrophoneShowsTheError() {
        // With the permission denied, starting the activity makes it request RECORD_AUDIO and
        // nothing else.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        final RecognizerActivity activity = start();
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));

        // Replies to that request as if the user refused.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idleUntil(activity, ErrorFragment.TAG);
        assertEquals("Can't use the microphone", text(activity, R.id.error_text));
    }

    @Test
    public void earconsBuilderKeepsPcmAndRejectsUndecodableOpus() throws Exception {
        // 320 bytes of 16-bit mono at 16 kHz is 160 samples, which is 10 ms of audio.
        final SoundBuffer pcm = new SoundBuffer(new byte[320], new SoundInfo(SoundFormat.PCM, 1, 16000, 2));
        // A PCM earcon is returned as the very same buffer object.
        assertSame(pcm, new DialogEarcons.Builder().setStartEarcon(pcm).build().getStartEarcon());
        try {
            // The exception comes from setFinishEarcon itself, before build() is ever called.
            new DialogEarcons.Builder().setFinishEarcon(
                    new SoundBuffer(new byte[]{1, 2, 3}, new SoundInfo(SoundFormat.OPUS, 1, 16000, 2)));
            fail("an OPUS buffer that does not decode is accepted");
        } catch (Exception e) {
            assertEquals("Could not decode opus buffer", e.getMessage());
        }
    }

    @Test
    public void panelDraggedDownPastTheThresholdCancels() {
        final RecognizerActivity activity = start();
        final ViewGroup panel = activity.getContentContainer();
        // A 50 px downward drag is not enough; the 51 px drag below must cancel, which places the
        // cancel threshold strictly above 50 px.
        drag(panel, 50);
        // Gives any panel animation time to settle before checking that the activity is still
        // open.
        idleFor(500);
        assertFalse(activity.isFinishing());

        drag(panel, 51);
        idleUntilFinishing(activity);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void hypothesesPanelExpandsOnlyPastTheThreshold() {
        final RecognizerActivity activity = start();
        recognizer().triggerOnResults(results("call mom", "call tom"));
        idleUntil(activity, HypothesesFragment.TAG);
        final ViewGroup panel = activity.getContentContainer();
        // Taken from the layout params, because the expanded state is checked against these params
        // and not against the measured size.
        final int openHeight = panel.getLayoutParams().height;
        final View list = activity.findViewById(R.id.hypotheses_list);

        // Dragging upward by 50 px leaves the height unchanged; 51 px must expand the panel to the
        // full display height.
        drag(list, -50);
        idleFor(500);
        assertEquals(openHeight, panel.getLayoutParams().height);

        drag(list, -51);
        idleFor(500);
        assertEquals(app.getResources().getDisplayMetrics().heightPixels, panel.getLayoutParams().height);
    }

    private RecognizerActivity start() {
        final Intent intent = new Intent(app, RecognizerActivity.class)
                .putExtra(RecognizerActivity.EXTRA_USE_PLATFORM_RECOGNIZER, true);
        final RecognizerActivity activity = Robolectric.buildActivity(RecognizerActivity.class, intent).setup().get();
        // Lets the startup tasks run, so the recognizer exists before the test triggers its
        // callbacks.
        idleFor(500);
        return activity;
    }

    private static ShadowSpeechRecognizer recognizer() {
        // Always the most recently created recognizer, which after a Retry is the new one.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle results(String... texts) {
        final Bundle bundle = new Bundle();
        // The list keeps the argument order, e.g. results("call mom", "call tom") gives index 0
        // "call mom".
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A slow drag by dy pixels (down when positive), pressed and released in place.
     */
    private static void drag(View view, int dy) {
        final long time = SystemClock.uptimeMillis();
        // Horizontally centred, and pressed at y=300, so a dy of 51 puts the move and release at
        // y=351.
        final float x = view.getWidth() / 2f;
        final float y = 300;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move comes 500 ms after the press and the release 1000 ms after it, so 51 px spread
        // over a second is a slow movement.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    private static void assertResult(Activity activity, String text) {
        // Waits for the activity to finish before reading the result, because the result intent is
        // only final at that point.
        idleUntilFinishing(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(text, shadowOf(activity).getResultIntent().getStringExtra(RecognizerActivity.EXTRA_RESULT));
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void idleUntilFinishing(Activity activity) {
        // Polls for at most 50 × 100 ms = 5 s of looper time, then asserts, so a stuck activity
        // fails the test instead of leaving it running.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            idleFor(100);
        }
        assertTrue(activity.isFinishing());
    }

    private static void idleUntil(RecognizerActivity activity, String fragmentTag) {
        for (int i = 0; i < 50 && !isShown(activity, fragmentTag); i++) {
            idleFor(100);
        }
        // The tag is the failure message, which names the fragment that never appeared.
        assertTrue(fragmentTag, isShown(activity, fragmentTag));
    }

    private static boolean isShown(RecognizerActivity activity, String fragmentTag) {
        final android.support.v4.app.Fragment fragment =
                activity.getSupportFragmentManager().findFragmentByTag(fragmentTag);
        // The fragment must be found by tag and also resumed; a fragment that has been added but
        // not yet resumed does not count as shown.
        return fragment != null && fragment.isResumed();
    }
}

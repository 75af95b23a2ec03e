/*
 * Checks OnlineRecognizer when it hands recognition to Android's SpeechRecognizer. setUp registers
 * a fake recognition service so a platform recognizer can be created. Tests fire platform
 * callbacks through Robolectric's ShadowSpeechRecognizer, then idle the main looper so the
 * callbacks the library posts reach RecognitionEvents. Results, error mapping and the language
 * query are each compared with an exact list of reports; the language query is tested both with a
 * broadcast receiver that answers and with none.
 */
package ru.yandex.speechkit;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlatformRecognitionTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SpeechKit.getInstance().init(app, "key");
        final ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Service");
        // The package manager must resolve a service for RecognitionService.SERVICE_INTERFACE, or
        // no platform recognizer is available.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /**
     * Packs the texts, in the order given, into a Bundle under RESULTS_RECOGNITION, the key
     * platform results are read from.
     */
    private static Bundle results(String... texts) {
        final Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    /**
     * Builds, prepares and starts a recognizer that uses the platform recognizer; no audio source
     * is set.
     */
    private OnlineRecognizer startPlatformRecognizer(RecognitionEvents listener) {
        final OnlineRecognizer recognizer = new OnlineRecognizer.Builder(Language.ENGLISH, OnlineModel.QUERIES, listener)
                .setUsePlatformRecognizer(true)
                .build();
        recognizer.prepare();
        recognizer.startRecording();
        return recognizer;
    }

    @Test
    public void platformRecognizerReportsResults() {
        final RecognitionEvents listener = new RecognitionEvents();
        startPlatformRecognizer(listener);
        final ShadowSpeechRecognizer platform = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Language.ENGLISH must reach the platform as the en-US tag in the recognizer intent.
        assertEquals("en-US", platform.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        platform.triggerOnReadyForSpeech(new Bundle());
        platform.triggerOnPartialResults(results("turn on"));
        // Of the two hypotheses, only the first becomes the final result.
        platform.triggerOnResults(results("turn on the light", "turn on the night"));
        shadowOf(app.getMainLooper()).idle();

        // On this path no power events occur, and done comes after the final result.
        assertEquals(Arrays.asList("begin", "partial", "final turn on the light", "done", "recognized"),
                listener.events);
    }

    @Test
    public void platformErrorIsMappedToLibraryCode() {
        final RecognitionEvents listener = new RecognitionEvents();
        startPlatformRecognizer(listener);
        final ShadowSpeechRecognizer platform = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        platform.triggerOnReadyForSpeech(new Bundle());
        // The platform's network timeout must surface as the library's network error, with no done
        // or recognized event after it.
        platform.triggerOnError(SpeechRecognizer.ERROR_NETWORK_TIMEOUT);
        shadowOf(app.getMainLooper()).idle();

        assertEquals(Arrays.asList("begin", "error " + Error.ERROR_NETWORK), listener.events);
    }

    /**
     * Collects what requestPlatformRecognitionLanguages reports.
     */
    private static class LanguagesListener implements OnlineRecognizer.GetPlatformLanguagesListener {
        /**
         * One entry per callback: "default [languages]" for a result, "error" for a failure.
         */
        final List<String> reports = new ArrayList<>();

        @Override
        public void onResult(String defaultLanguage, List<String> languages) {
            reports.add(defaultLanguage + " " + languages);
        }

        @Override
        public void onError() {
            reports.add("error");
        }
    }

    @Test
    public void platformLanguagesComeFromTheAnsweringReceiver() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Filling the result extras and result code is how a receiver answers an ordered
                // broadcast; ru-RU becomes the default and the list becomes the supported
                // languages.
                final Bundle extras = getResultExtras(true);
                extras.putString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ru-RU");
                extras.putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES,
                        new ArrayList<>(Arrays.asList("ru-RU", "en-US")));
                setResultCode(Activity.RESULT_OK);
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
        final LanguagesListener listener = new LanguagesListener();

        OnlineRecognizer.requestPlatformRecognitionLanguages(app, listener);
        shadowOf(app.getMainLooper()).idle();

        // The default and the list come straight from the extras the receiver set.
        assertEquals(Arrays.asList("ru-RU [ru-RU, en-US]"), listener.reports);
    }

    @Test
    public void platformLanguagesFailWhenNoneAnswers() {
        final LanguagesListener listener = new LanguagesListener();
        // With no receiver registered for the language-details action, nothing answers and the
        // listener gets onError.
        OnlineRecognizer.requestPlatformRecognitionLanguages(app, listener);
        shadowOf(app.getMainLooper()).idle();

        assertEquals(Arrays.asList("error"), listener.reports);
    }
}

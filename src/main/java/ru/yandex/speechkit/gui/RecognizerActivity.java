package ru.yandex.speechkit.gui;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import ru.yandex.speechkit.AudioProcessingMode;
import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.Language;
import ru.yandex.speechkit.OnlineModel;
import ru.yandex.speechkit.R;
import ru.yandex.speechkit.Recognition;
import ru.yandex.speechkit.SoundBuffer;
import ru.yandex.speechkit.gui.util.ConfigUtils;
import ru.yandex.speechkit.util.AudioHelper;

/**
 * A dialog that listens, shows what it hears and returns the recognized text.
 * <p>
 * Call {@code SpeechKit.getInstance().init} first, then start it with startActivityForResult; the
 * EXTRA_ constants set it up. It ends with RESULT_OK and the chosen text in {@link #EXTRA_RESULT},
 * or with RESULT_CANCELED after back, a tap outside its panel or the panel dragged down.
 */
public class RecognizerActivity extends FragmentActivity {
    /**
     * Recognition language, a {@link Language} value such as "ru-RU" (String); Russian by default.
     */
    public static final String EXTRA_LANGUAGE = "ru.yandex.speechkit.gui.extra.LANGUAGE";
    /**
     * Name of the {@link OnlineModel} (String); "queries" by default.
     */
    public static final String EXTRA_MODEL = "ru.yandex.speechkit.gui.extra.MODEL";
    /**
     * Recognize with the platform recognizer (boolean); false by default.
     */
    public static final String EXTRA_USE_PLATFORM_RECOGNIZER = "ru.yandex.speechkit.gui.extra.USE_PLATFORM_RECOGNIZER";
    /**
     * Show the partial results while listening (boolean); true by default.
     */
    public static final String EXTRA_SHOW_PARTIAL_RESULTS = "ru.yandex.speechkit.gui.extra.SHOW_PARTIAL_RESULTS";
    /**
     * Offer a choice when there are several hypotheses (boolean); true by default, false returns
     * the best one.
     */
    public static final String EXTRA_SHOW_HYPOTHESES = "ru.yandex.speechkit.gui.extra.SHOW_HYPOTHESES";
    /**
     * How the start earcon is kept out of the recording, an {@link AudioProcessingMode}
     * (Serializable); NONE by default.
     */
    public static final String EXTRA_AUDIO_PROCESSING_MODE = "ru.yandex.speechkit.gui.extra.AUDIO_PROCESSING_MODE";
    /**
     * Path of a phrase spotter model (String): on the error screen a spotted phrase retries, as a
     * tap does. None by default.
     */
    public static final String EXTRA_RETRY_MODEL_PATH = "ru.yandex.speechkit.gui.extra.RETRY_MODEL_PATH";
    /**
     * Use the night theme (boolean); false by default.
     */
    public static final String EXTRA_NIGHT_THEME = "ru.yandex.speechkit.gui.extra.NIGHT_THEME";
    /**
     * The result: the chosen text (String).
     */
    public static final String EXTRA_RESULT = "ru.yandex.speechkit.gui.extra.RESULT";

    /**
     * Permission results with any other request code are passed to super and otherwise ignored.
     */
    private static final int RECORD_AUDIO_REQUEST_CODE = 1;
    private static final long CONTENT_ANIMATION_DURATION_MS = 200L;

    private ViewGroup contentContainer;
    private DialogEarcons earcons;

    @Nullable
    private ObjectAnimator contentAnimator;

    /**
     * The last recognition the speak screen reported.
     */
    @Nullable
    private Recognition recognition;

    /**
     * Only onCancel sets this, and it is never cleared; screens read it through isCanceled().
     */
    private boolean isCanceled;

    /**
     * Set when the dialog starts to end, with a result or cancelled, so it ends only once.
     */
    private boolean isClosing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Intent intent = getIntent();
        // The theme must be set before the views are made.
        if (intent.getBooleanExtra(EXTRA_NIGHT_THEME, false)) {
            setTheme(R.style.YSKTheme_RecognizerActivity_Night);
        }
        super.onCreate(savedInstanceState);
        EventLoggerRegister.onRecognizerActivityFragmentCreate();

        // The shared ConfigUtils must be filled before the first screen is added, because the
        // screens read it when they are created.
        readConfig(intent);
        earcons = new DialogEarcons.Builder().build();

        setContentView(R.layout.ysk_activity_recognizer_dialog);
        contentContainer = (ViewGroup) findViewById(R.id.recognizer_dialog_content_container);
        findViewById(R.id.recognizer_dialog_outer_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLoggerRegister.onRecognizerDialogContentTouchContainer();
                onCancel();
            }
        });
        // Must run before animateOpening, which reads the open translation set here as the point
        // its slide ends at.
        layoutContentContainer();

        // A recreated activity gets its screen back from the fragment manager.
        if (savedInstanceState == null) {
            FragmentUtils.replace(this, SpeakFragment.newInstance(), SpeakFragment.TAG);
            // Only a fresh start slides in. A recreated activity gets its panel placed open by
            // layoutContentContainer.
            animateOpening();
        }
    }

    /**
     * The manifest keeps the activity through rotation, so recognition goes on; the panel and the
     * speak screen are sized for the new display here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        layoutContentContainer();
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(SpeakFragment.TAG);
        // Any other screen is sized by the panel's new height alone.
        if (fragment instanceof SpeakFragment) {
            ((SpeakFragment) fragment).initViewsForOrientation();
        }
    }

    @Override
    public void onBackPressed() {
        EventLoggerRegister.onRecognizerActivityFragmentBackPressed();
        onCancel();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        EventLoggerRegister.onRecognizerActivityFragmentUserLeaveHint();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventLoggerRegister.onRecognizerActivityFragmentDestroy();
        AudioHelper.getInstance().releaseAll();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != RECORD_AUDIO_REQUEST_CODE) {
            return;
        }
        // The speak screen that asked never started, so its recognizer goes with it.
        cancelSpeakRecognizer();
        // An empty grantResults, as when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            FragmentUtils.replace(this, SpeakFragment.newInstance(), SpeakFragment.TAG);
        } else {
            // A denial shows the error screen instead of ending the dialog.
            final Error error = new Error(Error.ERROR_AUDIO_PERMISSIONS, "Record audio permission is not granted");
            FragmentUtils.replace(this, ErrorFragment.newInstance(error), ErrorFragment.TAG);
        }
    }

    @NonNull
    ViewGroup getContentContainer() {
        return contentContainer;
    }

    boolean isCanceled() {
        return isCanceled;
    }

    @NonNull
    DialogEarcons getEarcons() {
        return earcons;
    }

    void setRecognition(@NonNull Recognition recognition) {
        this.recognition = recognition;
    }

    /**
     * Ends the dialog with RESULT_OK and the text.
     */
    void onResult(@NonNull String text) {
        // Once closing has begun, a late result is dropped, so the dialog plays one earcon and
        // sets one result.
        if (isClosing) {
            return;
        }
        playEarcon(earcons.getFinishEarcon());
        final Intent data = new Intent();
        data.putExtra(EXTRA_RESULT, text);
        close(RESULT_OK, data);
    }

    /**
     * The speak screen found no RECORD_AUDIO permission: the user is asked for it.
     */
    void onAudioPermissionsError() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                RECORD_AUDIO_REQUEST_CODE);
    }

    /**
     * Ends the dialog with RESULT_CANCELED, destroying the recognizer if one is listening.
     */
    void onCancel() {
        if (isClosing) {
            return;
        }
        // Set before the recognizer is cancelled, so anything the cancellation triggers already
        // sees the dialog as cancelled.
        isCanceled = true;
        cancelSpeakRecognizer();
        playEarcon(earcons.getCancelEarcon());
        close(RESULT_CANCELED, null);
    }

    private static void readConfig(@NonNull Intent intent) {
        final ConfigUtils config = ConfigUtils.getInstance();
        final String language = intent.getStringExtra(EXTRA_LANGUAGE);
        // Every setting is written on each start, with a default when the extra is missing, so no
        // value carries over from an earlier dialog.
        config.setLanguage(language != null ? new Language(language) : Language.RUSSIAN);
        final String model = intent.getStringExtra(EXTRA_MODEL);
        config.setModel(model != null ? new OnlineModel(model) : OnlineModel.QUERIES);
        config.setUsePlatformRecognizer(intent.getBooleanExtra(EXTRA_USE_PLATFORM_RECOGNIZER, false));
        config.setShowPartialResult(intent.getBooleanExtra(EXTRA_SHOW_PARTIAL_RESULTS, true));
        config.setShowHypotheses(intent.getBooleanExtra(EXTRA_SHOW_HYPOTHESES, true));
        final AudioProcessingMode mode = (AudioProcessingMode) intent.getSerializableExtra(EXTRA_AUDIO_PROCESSING_MODE);
        config.setAudioProcessingMode(mode != null ? mode : AudioProcessingMode.NONE);
        // Null is kept as it is and means the error screen retries by tap only.
        config.setRetryModel(intent.getStringExtra(EXTRA_RETRY_MODEL_PATH));
    }

    /**
     * Gives the panel its open height at the bottom of the display and lets it be dragged.
     */
    private void layoutContentContainer() {
        final int displayHeight = UiUtils.getDisplayHeight(this);
        final int height = UiUtils.getOpenContentContainerHeight(this);
        contentContainer.getLayoutParams().height = height;
        contentContainer.requestLayout();
        // This puts the panel's top edge at displayHeight - height, for example 1920 - 960 = 960
        // px.
        contentContainer.setTranslationY(displayHeight - height);
        // A new listener is made with the current sizes each time, including after a rotation.
        contentContainer.setOnTouchListener(
                ContainerTouchListener.newListener(this, contentContainer, displayHeight, height));
    }

    private void cancelSpeakRecognizer() {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(SpeakFragment.TAG);
        if (fragment instanceof SpeakFragment) {
            ((SpeakFragment) fragment).cancelRecognizer();
        }
    }

    private void playEarcon(@NonNull SoundBuffer earcon) {
        // The flag is false while the platform recognizer is in use, so its own sounds are not
        // doubled.
        if (ConfigUtils.getInstance().isAllowSoundsPlaying()) {
            AudioHelper.getInstance().playSound(earcon);
        }
    }

    private void close(int resultCode, @Nullable Intent data) {
        // Set first, so onResult and onCancel ignore everything that arrives after this point.
        isClosing = true;
        // The result is set here, before the closing slide ends and finish() is called.
        setResult(resultCode, data);
        animateClosing();
    }

    /**
     * The panel slides up from below the display.
     */
    private void animateOpening() {
        EventLoggerRegister.onRecognizerDialogContentAnimateOpening();
        // This is the open position layoutContentContainer has just set. The panel is moved below
        // the display and slides back up to it.
        final float openTranslation = contentContainer.getTranslationY();
        contentContainer.setTranslationY(UiUtils.getDisplayHeight(this));
        animateContent(openTranslation, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                EventLoggerRegister.onRecognizerDialogContentAnimationEndAfterPresent();
            }
        });
    }

    /**
     * The panel slides down off the display, and the activity finishes.
     */
    private void animateClosing() {
        EventLoggerRegister.onRecognizerDialogContentAnimateClosing();
        animateContent(UiUtils.getDisplayHeight(this), new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                EventLoggerRegister.onRecognizerDialogContentAnimationEndAfterDismiss();
                // The activity finishes only after the panel is off screen.
                finish();
            }
        });
    }

    /**
     * A new slide cancels the running one, which then reports its end.
     */
    private void animateContent(float translationY, @NonNull AnimationEndListener listener) {
        if (contentAnimator != null) {
            // close() runs at most once, so the slide cancelled here can only be the opening one;
            // its listener just logs. finish() is therefore never called early.
            contentAnimator.cancel();
        }
        // With one value the slide starts from the current translation, so an opening slide
        // interrupted part-way turns back without a jump.
        contentAnimator = ObjectAnimator.ofFloat(contentContainer, View.TRANSLATION_Y, translationY);
        contentAnimator.setDuration(CONTENT_ANIMATION_DURATION_MS);
        contentAnimator.addListener(listener);
        contentAnimator.start();
    }
}

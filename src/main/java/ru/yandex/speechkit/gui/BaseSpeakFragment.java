/*
 * Drives the speech recognition dialog screen. onCreate creates and prepares a recognizer, and
 * onCreateView binds the views and starts recording. The layout then moves through the empty,
 * wait, speak and partial-result states as recognizer callbacks arrive. GuiRecognizerListener
 * receives those callbacks: it plays the start earcon while muting or echo-cancelling the
 * microphone source, shows partial text and the sound-level circle, and fades the circle out after
 * recording. It then hands the result to the hosting RecognizerActivity, or to a hypotheses or
 * error fragment. Subclasses supply the recognizer through createRecognizer and may set the audio
 * sources the listener drives.
 */
package ru.yandex.speechkit.gui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import ru.yandex.speechkit.AudioProcessingMode;
import ru.yandex.speechkit.EchoCancellingAudioSource;
import ru.yandex.speechkit.MutingAudioSource;
import ru.yandex.speechkit.R;
import ru.yandex.speechkit.Recognition;
import ru.yandex.speechkit.RecognitionHypothesis;
import ru.yandex.speechkit.Recognizer;
import ru.yandex.speechkit.RecognizerListener;
import ru.yandex.speechkit.SoundBuffer;
import ru.yandex.speechkit.Track;
import ru.yandex.speechkit.gui.util.ConfigUtils;
import ru.yandex.speechkit.internal.SKLog;
import ru.yandex.speechkit.util.AudioHelper;

/**
 * The host must be a RecognizerActivity, because getRecognizerDialogActivity casts getActivity()
 * to that type.
 */
abstract class BaseSpeakFragment extends Fragment {

    /**
     * Null after cancelRecognizer, after recognition finishes or fails, and before onCreate, so
     * every use checks it first. startRecognizer creates a new one when it finds null.
     */
    @Nullable
    private Recognizer currentRecognizer;

    /**
     * Taken from SpeakFragment, so the instances made by newInstance are looked up under this one
     * tag.
     */
    static final String TAG = SpeakFragment.class.getCanonicalName();

    private TextView waitSecondTextView;
    private WaveTextView speakTextView;
    private AutoResizeTextView partialResultTextView;
    private SoundCircleViewAdapter circleViewAdapter;
    @Nullable
    private PulsatingTextAnimatorHelper pulsatingTextAnimatorHelper;

    private static final float NO_SOUND_LEVEL = -1.0f;

    /**
     * Argument key read back by isStartWithEmptyScreen. When the key or the arguments bundle is
     * missing, it reads as false.
     */
    private static final String START_WITH_EMPTY_SCREEN_BUNDLE_KEY = "START_WITH_EMPTY_SCREEN_BUNDLE_KEY";

    /**
     * With no arguments, isStartWithEmptyScreen returns false, so this fragment opens in the wait
     * state.
     */
    static SpeakFragment newInstance() {
        return new SpeakFragment();
    }

    static SpeakFragment newInstance(boolean startWithEmptyScreen) {
        final SpeakFragment speakFragment = new SpeakFragment();
        final Bundle arguments = new Bundle();
        arguments.putBoolean(START_WITH_EMPTY_SCREEN_BUNDLE_KEY, startWithEmptyScreen);
        speakFragment.setArguments(arguments);
        return speakFragment;
    }

    /**
     * Each value maps to one init method that sets which of the four views are visible.
     * updateUiState ignores a switch to the state that is already current.
     */
    private static enum UiState {
        EMPTY_SCREEN,
        WAIT_SECOND,
        SPEAK,
        PARTIAL_RESULT
    }

    /**
     * Starts as WAIT_SECOND, so the first updateUiState(WAIT_SECOND) in onCreateView returns early
     * and leaves the visibilities of the inflated layout untouched.
     */
    @NonNull
    private UiState currentUiState = UiState.WAIT_SECOND;

    /**
     * Latest partial recognition. onRecognitionDone hands it to the dialog and takes the final
     * hypotheses from it.
     */
    @Nullable
    private Recognition recognitionToPass;

    private boolean isStartWithEmptyScreen() {
        final Bundle arguments = getArguments();
        return arguments != null && arguments.getBoolean(START_WITH_EMPTY_SCREEN_BUNDLE_KEY);
    }

    /**
     * When true, the listener destroys the recognizer itself once recognition completes or fails,
     * and onCreate turns sound playback off.
     */
    protected boolean isPlatformRecognizer = false;

    @Nullable
    protected EchoCancellingAudioSource echoCancellingAudioSource = null;

    @Nullable
    protected MutingAudioSource mutingAudioSource = null;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is reset before createRecognizer and read after it. A value the subclass sets
        // while creating the recognizer therefore decides whether sounds are allowed.
        isPlatformRecognizer = false;
        currentRecognizer = createRecognizer(ConfigUtils.getInstance());
        // Preparing here, ahead of startRecording in onCreateView, relies on createRecognizer
        // never returning null.
        currentRecognizer.prepare();
        ConfigUtils.getInstance().setAllowSoundsPlaying(!isPlatformRecognizer);

    }

    @Nullable
    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState
    ) {
        final View view = inflater.inflate(R.layout.ysk_fragment_speak, container, false);

        waitSecondTextView = (TextView) view.findViewById(R.id.wait_a_second_text);
        speakTextView = (WaveTextView) view.findViewById(R.id.speak_text);
        partialResultTextView = (AutoResizeTextView) view.findViewById(R.id.partial_result_text);

        // Text may shrink to half its layout size. For example, a 40px text gets a 20px minimum.
        partialResultTextView.setMaxTextSize(partialResultTextView.getTextSize());
        partialResultTextView.setMinTextSize(partialResultTextView.getTextSize() / 2.0f);
        partialResultTextView.setOnResizeListener(createOnTextResizeListener());

        circleViewAdapter = new SoundCircleViewAdapter((CircleView) view.findViewById(R.id.speak_ripple));

        pulsatingTextAnimatorHelper = new PulsatingTextAnimatorHelper(partialResultTextView);

        // The empty screen switches itself to WAIT_SECOND after a short delay, unless a callback
        // has already moved the state on.
        if (isStartWithEmptyScreen()) {
            updateUiState(UiState.EMPTY_SCREEN);
        } else {
            updateUiState(UiState.WAIT_SECOND);
        }

        // With no RECORD_AUDIO permission, the activity is told through onAudioPermissionsError
        // and nothing records.
        startRecognizer();

        initViewsForOrientation();

        // Tapping anywhere in the dialog content stops recording early, as long as a recognizer is
        // still held.
        getRecognizerDialogActivity().getContentContainer().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                EventLoggerRegister.onSpeakFragmentRecognizerDialogClick();
                if (currentRecognizer != null) {
                    currentRecognizer.stopRecording();
                }
            }
        });

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        SKLog.logMethod();
        // Only the pulsating animation stops here. The recognizer is left running until
        // cancelRecognizer or a finishing callback.
        stopPulsatingAnimator();
    }

    /**
     * Destroys the held recognizer and clears the field, so later taps do not reach it and
     * startRecognizer builds a new one. A second call does nothing.
     */
    public void cancelRecognizer() {
        SKLog.logMethod();

        if (currentRecognizer != null) {
            SKLog.d("currentRecognizer != null");
            currentRecognizer.destroy();
            currentRecognizer = null;
        }
    }

    @Override
    public void onDestroyView() {
        // All view references are dropped, so callbacks that arrive after the view is gone hit the
        // null checks instead of touching detached views. The wave text is stopped before its
        // reference is cleared.
        super.onDestroyView();

        waitSecondTextView = null;
        if (speakTextView != null) {
            speakTextView.stop();
        }
        speakTextView = null;
        partialResultTextView = null;
        circleViewAdapter = null;
        pulsatingTextAnimatorHelper = null;
    }

    /**
     * Does nothing before the views exist. The partial text area gets two thirds of the open
     * content height. Its top padding leaves room for one main-size line plus its margin: side 16,
     * text 32 and margin 8 give a top padding of 56.
     */
    void initViewsForOrientation() {
        if (partialResultTextView == null || circleViewAdapter == null) {
            return;
        }
        final int contentHeight = UiUtils.getOpenContentContainerHeight(getActivity());
        partialResultTextView.getLayoutParams().height = getPartialResultTextHeight(contentHeight);
        partialResultTextView.requestLayout();
        final Resources resources = getResources();
        final int sidePadding = resources.getDimensionPixelOffset(R.dimen.ysk_small_text_side_padding);
        final int topPadding = sidePadding
                               + resources.getDimensionPixelOffset(R.dimen.ysk_main_text_size)
                               + resources.getDimensionPixelOffset(R.dimen.ysk_main_text_bottom_margin);
        partialResultTextView.setPadding(sidePadding, topPadding, sidePadding, 0);
        circleViewAdapter.setHeight(UiUtils.getCircleViewHeight(contentHeight));
    }

    /**
     * Called from onCreate and again from startRecognizer when no recognizer is held. It must not
     * return null, because onCreate calls prepare on the result directly.
     */
    @NonNull
    protected abstract Recognizer createRecognizer(@NonNull ConfigUtils config);

    /**
     * Both flags are read once from ConfigUtils when the listener is built. Later config changes
     * do not affect this listener.
     */
    protected class GuiRecognizerListener implements RecognizerListener {

        private final boolean showPartialResult = ConfigUtils.getInstance().isShowPartialResult();
        private final boolean showHypothesis = ConfigUtils.getInstance().isShowHypotheses();

        /**
         * If the fade ends before results arrive, showRecognitionResult first runs with no
         * hypotheses and only logs. onRecognitionDone then sees this flag and calls it again with
         * the results.
         */
        private boolean isFadeAwayEnd;
        private RecognitionHypothesis[] hypothesesArray;

        @Override
        public void onRecordingBegin(@NonNull final Recognizer recognizer) {
            final Context ctx = getContext();
            // No context means the fragment is detached, so neither the sound nor the SPEAK state
            // is applied.
            if (ctx == null) {
                return;
            }

            // A canceled dialog returns before the state change, so the screen stays as it was.
            if (getRecognizerDialogActivity().isCanceled()) {
                SKLog.d("RecognizerDialogActivity.isCanceled. Skip play start sound");
                return;
            }


            final AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The earcon plays only when the music stream volume is nonzero and sounds are
            // allowed. Either way the screen then switches to SPEAK.
            if (currentVolume != 0 && ConfigUtils.getInstance().isAllowSoundsPlaying()) {
                SKLog.d("Play sound");

                final SoundBuffer earcon = getRecognizerDialogActivity().getEarcons().getStartEarcon();

                // In MUTE mode the muting source stays muted while the earcon plays, and
                // UnmuteAudioCallback unmutes it when the sound completes. In ECHO_CANCEL mode the
                // earcon bytes are handed to the source as a cancellation reference instead, and
                // the callback finishes echo cancelling.
                if (needToMuteAudio()) {
                    // needToMuteAudio has already checked that mutingAudioSource is not null.
                    mutingAudioSource.muteAudio(true);
                } else if (AudioProcessingMode.ECHO_CANCEL.equals(ConfigUtils.getInstance().getAudioProcessingMode())) {
                    if (echoCancellingAudioSource != null) {
                        try {
                            // The direct buffer has exactly the earcon's data length, and is
                            // flipped so the source reads it from its start.
                            final ByteBuffer startEarconBuffer = ByteBuffer.allocateDirect(earcon.getData().length);
                            // Allocating exactly the data length and flipping after put leaves
                            // position 0 and limit at the full length.
                            startEarconBuffer.put(earcon.getData());
                            startEarconBuffer.flip();

                            echoCancellingAudioSource.appendCancellationBuffer(
                                    earcon.getSoundInfo(),
                                    startEarconBuffer
                            );
                        } catch (final Exception e) {
                            // A failure here only logs. The earcon still plays, just without a
                            // cancellation reference.
                            SKLog.e("Failed to set earcon cancellation buffer: " + e);
                        }
                    }
                }

                EventLoggerRegister.onAudioHelperPlayStartSound();

                // The completion callback holds the listener weakly, so a pending sound does not
                // keep the listener alive.
                AudioHelper.getInstance().playSound(
                        earcon,
                        new UnmuteAudioCallback(new WeakReference<>(this))
                );
            }

            // Reached whether or not a sound was played.
            updateUiState(UiState.SPEAK);
        }

        @Override
        public void onRecordingDone(@NonNull final Recognizer recognizer) {
            SKLog.logMethod();
            // The circle fades while the partial text pulses. The result is shown only after the
            // fade, by its callback or by onRecognitionDone.
            startPulsatingAnimator();
            fadeAwayCircleView();
        }

        @Override
        public void onMusicResults(
                final @NonNull Recognizer recognizer,
                final @NonNull Track track
        ) {
        }

        /**
         * Undoes whichever of the two setups onRecordingBegin made, choosing by the audio mode as
         * read from ConfigUtils at the time the sound completes.
         */
        private void unmuteAudio() {
            if (needToMuteAudio()) {
                mutingAudioSource.muteAudio(false);
                EventLoggerRegister.onSpeakFragmentUnmuteAudio();
            } else if (AudioProcessingMode.ECHO_CANCEL.equals(ConfigUtils.getInstance().getAudioProcessingMode())) {
                if (echoCancellingAudioSource != null) {
                    echoCancellingAudioSource.finishEchoCancelling();
                }
            }
        }

        @Override
        public void onSpeechDetected(@NonNull final Recognizer recognizer) {
            SKLog.logMethod();
            EventLoggerRegister.onSpeakFragmentSpeechDetected();
            final RecognizerActivity dialog = getRecognizerDialogActivity();
            // Callbacks that arrive while the dialog is finishing are ignored.
            if (dialog == null || dialog.isFinishing()) {
                return;
            }
            updateUiState(UiState.PARTIAL_RESULT);
        }

        @Override
        public void onSpeechEnds(@NonNull final Recognizer recognizer) {
            SKLog.logMethod();
            EventLoggerRegister.onSpeakFragmentSpeechEnds();
        }

        @Override
        public void onPowerUpdated(
                @NonNull final Recognizer recognizer,
                final float power
        ) {
            final RecognizerActivity dialog = getRecognizerDialogActivity();
            if (dialog == null || dialog.isFinishing()) {
                return;
            }

            // Power is clamped to the range 0 to 1. For example, 1.7 becomes 1.0 and -0.3 becomes
            // 0.
            final float newPowerValue = Math.max(Math.min(power, 1.0f), 0f);

            if (newPowerValue >= NO_SOUND_LEVEL && circleViewAdapter != null) {
                circleViewAdapter.setSoundLevel(newPowerValue);
            }
        }

        @Override
        public void onPartialResults(
                @NonNull final Recognizer recognizer,
                @NonNull final Recognition recognition,
                final boolean endOfUtterance
        ) {
            EventLoggerRegister.onSpeakFragmentPartialResult();

            final RecognizerActivity dialog = getRecognizerDialogActivity();
            if (dialog == null || dialog.isFinishing()) {
                return;
            }

            // Every partial recognition goes to the dialog at once and is also kept for
            // onRecognitionDone.
            dialog.setRecognition(recognition);

            final String resultText = recognition.getBestResultText();
            SKLog.logMethod(resultText);
            // Empty text is not shown, so the previous partial text stays on screen.
            if (showPartialResult && !TextUtils.isEmpty(resultText)) {
                showPartialResult(resultText);
            }

            recognitionToPass = recognition;
        }

        @Override
        public void onRecognitionDone(@NonNull final Recognizer recognizer) {
            SKLog.logMethod();

            // Destroyed before the dialog checks, so a platform recognizer is released even when
            // the dialog is finishing.
            if (isPlatformRecognizer) {
                recognizer.destroy();
            }

            EventLoggerRegister.onSpeakFragmentRecognitionDone();

            stopPulsatingAnimator();

            final RecognizerActivity dialog = getRecognizerDialogActivity();
            if (dialog == null || dialog.isFinishing()) {
                return;
            }

            // With no partial result received, hypothesesArray stays null and
            // showRecognitionResult only logs an error.
            if (recognitionToPass != null) {
                dialog.setRecognition(recognitionToPass);
                hypothesesArray = recognitionToPass.getHypotheses();
            }

            // If the fade has already ended, the result is shown now. Otherwise a fade is started,
            // and its callback shows the result.
            if (isFadeAwayEnd) {
                showRecognitionResult();
            } else {
                fadeAwayCircleView();
            }

            // Cleared but not destroyed here, so a later tap on the dialog does not stop a
            // finished recognizer.
            currentRecognizer = null;
        }

        @Override
        public void onRecognizerError(
                @NonNull final Recognizer recognizer,
                @NonNull final ru.yandex.speechkit.Error error
        ) {
            SKLog.logMethod(error.toString());
            if (isPlatformRecognizer) {
                recognizer.destroy();
            }

            EventLoggerRegister.onSpeakFragmentRecognitionError();

            final RecognizerActivity dialog = getRecognizerDialogActivity();
            if (dialog == null || dialog.isFinishing()) {
                return;
            }

            // The error screen replaces this fragment only while the dialog is still open.
            currentRecognizer = null;
            FragmentUtils.replace(getActivity(), ErrorFragment.newInstance(error), ErrorFragment.TAG);
        }

        private void fadeAwayCircleView() {
            if (circleViewAdapter != null) {
                circleViewAdapter.fadeAway(
                        new SoundCircleViewAdapter.FadeAwayCallback() {
                            @Override
                            public void onFadeAwayEnd() {
                                isFadeAwayEnd = true;
                                showRecognitionResult();
                            }
                        }
                );
            }
        }

        /**
         * The first normalized hypothesis goes straight to the dialog when there is only one, when
         * hypotheses are turned off, or when HypothesesUtils judges them too long. For example,
         * three short hypotheses with showHypothesis on open a HypothesesFragment with three
         * strings.
         */
        private void showRecognitionResult() {
            final RecognizerActivity dialog = getRecognizerDialogActivity();

            final FragmentManager fm = getFragmentManager();
            // A missing fragment manager means the fragment is detached, so neither result path
            // runs.
            if (fm == null) {
                return;
            }

            if (hypothesesArray == null || hypothesesArray.length == 0) {
                SKLog.e("Recognizer have sent onRecognitionDone with empty results");
            } else if (hypothesesArray.length == 1 || !showHypothesis
                    || HypothesesUtils.hypothesesTooLong(dialog, hypothesesArray)) {
                dialog.onResult(hypothesesArray[0].getNormalized());
            } else {
                final List<String> hypotheses = new ArrayList<>();
                for (final RecognitionHypothesis h : hypothesesArray) {
                    hypotheses.add(h.getNormalized());
                }
                FragmentUtils.replace(
                        getActivity(),
                        HypothesesFragment.newInstance(hypotheses.toArray(new String[hypotheses.size()])),
                        HypothesesFragment.TAG
                );
                EventLoggerRegister.onSpeakFragmentShowResult(hypotheses);
            }
        }
    }

    /**
     * Being static and holding the listener through a WeakReference, a pending sound does not keep
     * the listener or the fragment alive.
     */
    private static class UnmuteAudioCallback implements AudioHelper.AudioCompletionCallback {

        final @NonNull
        WeakReference<GuiRecognizerListener> guiRecognizerListenerRef;

        private UnmuteAudioCallback(final @NonNull WeakReference<GuiRecognizerListener> guiRecognizerListenerRef) {
            this.guiRecognizerListenerRef = guiRecognizerListenerRef;
        }

        @Override
        public void onCompletion() {
            EventLoggerRegister.onSpeakFragmentStartSoundComplete();
            final GuiRecognizerListener recognizerListener = this.guiRecognizerListenerRef.get();
            // If the listener has been collected, no unmute or echo-cancel finish happens.
            if (recognizerListener != null) {
                recognizerListener.unmuteAudio();
            }
        }
    }

    private void startRecognizer() {
        final Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            getRecognizerDialogActivity().onAudioPermissionsError();
            return;
        }

        // A new recognizer is created when cancelRecognizer or a finished recognition has cleared
        // the field.
        if (currentRecognizer == null) {
            currentRecognizer = createRecognizer(ConfigUtils.getInstance());
        }

        EventLoggerRegister.onSpeakFragmentPlaySoundAndStartRecognizer();

        currentRecognizer.startRecording();
    }

    /**
     * Re-entering the current state does nothing, so visibility and the empty-screen timer are
     * applied once per change.
     */
    private void updateUiState(@NonNull final UiState uiState) {
        if (currentUiState == uiState) {
            return;
        }

        currentUiState = uiState;

        switch (currentUiState) {
            case EMPTY_SCREEN:
                initEmptyScreen();
                break;
            case WAIT_SECOND:
                initWaitSecondUiState();
                break;
            case SPEAK:
                initSpeakUiState();
                break;
            case PARTIAL_RESULT:
                initPartialResultUiState();
                break;
            default:
                break;
        }
    }

    /**
     * Each init method returns early while any view is unbound, for example after onDestroyView.
     */
    private void initEmptyScreen() {
        if (waitSecondTextView == null ||
            speakTextView == null ||
            circleViewAdapter == null ||
            partialResultTextView == null) {
            return;
        }
        waitSecondTextView.setVisibility(View.GONE);
        speakTextView.setVisibility(View.GONE);
        circleViewAdapter.setVisibility(View.GONE);
        partialResultTextView.setVisibility(View.GONE);
        // after a short delay, move on to the wait state
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // only if the state has not changed in the meantime
                if (currentUiState == UiState.EMPTY_SCREEN) {
                    updateUiState(UiState.WAIT_SECOND);
                }
            }
        }, 200L);
    }

    /**
     * Only the waiting text is visible.
     */
    private void initWaitSecondUiState() {
        if (waitSecondTextView == null ||
            speakTextView == null ||
            circleViewAdapter == null ||
            partialResultTextView == null) {
            return;
        }

        waitSecondTextView.setVisibility(View.VISIBLE);
        speakTextView.setVisibility(View.GONE);
        circleViewAdapter.setVisibility(View.GONE);
        partialResultTextView.setVisibility(View.GONE);
    }

    /**
     * Only the wave speak text is visible.
     */
    private void initSpeakUiState() {
        if (waitSecondTextView == null ||
            speakTextView == null ||
            circleViewAdapter == null ||
            partialResultTextView == null) {
            return;
        }

        EventLoggerRegister.onSpeakFragmentInitSpeakUiState();

        waitSecondTextView.setVisibility(View.GONE);
        speakTextView.setVisibility(View.VISIBLE);
        circleViewAdapter.setVisibility(View.GONE);
        partialResultTextView.setVisibility(View.GONE);
    }

    /**
     * The circle and the partial text are visible together, from speech detection onward.
     */
    private void initPartialResultUiState() {
        if (waitSecondTextView == null ||
            speakTextView == null ||
            circleViewAdapter == null ||
            partialResultTextView == null) {
            return;
        }

        waitSecondTextView.setVisibility(View.GONE);
        speakTextView.setVisibility(View.GONE);
        circleViewAdapter.setVisibility(View.VISIBLE);
        partialResultTextView.setVisibility(View.VISIBLE);
    }

    private void showPartialResult(@Nullable final String text) {
        if (partialResultTextView != null) {
            partialResultTextView.setText(text);
        }
    }

    private int getPartialResultTextHeight(final int contentHeight) {
        // Integer division: 900 gives 600, and 1000 gives 666.
        return 2 * contentHeight / 3;
    }

    private AutoResizeTextView.OnTextResizeListener createOnTextResizeListener() {
        return new AutoResizeTextView.OnTextResizeListener() {

            // Ensures the padding switch happens once per listener. The padding is not restored if
            // the text grows back.
            private boolean isChanged;

            @Override
            public void onTextResize(
                    final TextView textView,
                    final float oldSize,
                    final float newSize
            ) {
                if (partialResultTextView == null) {
                    return;
                }

                final Resources resources = getResources();
                // Once the text shrinks below the main text size, for example from 40px to 30px
                // against a main size of 32, every side gets the small padding, replacing the
                // larger top padding set in initViewsForOrientation.
                if (newSize < resources.getDimensionPixelSize(R.dimen.ysk_main_text_size) && !isChanged) {
                    isChanged = true;
                    final int smallPadding = resources.getDimensionPixelOffset(R.dimen.ysk_small_text_side_padding);
                    partialResultTextView.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
                }
            }
        };
    }

    /**
     * True only in MUTE mode with a muting source present. Callers rely on this before calling the
     * source.
     */
    private boolean needToMuteAudio() {
        return mutingAudioSource != null
               && AudioProcessingMode.MUTE.equals(ConfigUtils.getInstance().getAudioProcessingMode());
    }

    private void startPulsatingAnimator() {
        if (pulsatingTextAnimatorHelper == null) {
            return;
        }

        EventLoggerRegister.onSpeakFragmentStartPulsatingAnimator();

        pulsatingTextAnimatorHelper.startAnimator();
    }

    private void stopPulsatingAnimator() {
        if (pulsatingTextAnimatorHelper == null) {
            return;
        }

        pulsatingTextAnimatorHelper.stopAnimator();
    }

    protected RecognizerActivity getRecognizerDialogActivity() {
        // Returns null while the fragment is detached, which the listener callbacks check.
        return (RecognizerActivity) getActivity();
    }
}

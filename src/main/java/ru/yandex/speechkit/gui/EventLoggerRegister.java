/*
 * Provides named hooks for points in the recognizer dialog's lifecycle and user actions, such as
 * fragment creation, resumes, retry clicks and recognition events. Each method is static with an
 * empty body, so calls have no effect and the class holds no state. Callers such as ErrorFragment
 * invoke these hooks to mark events. The parameters carry details like the error, the result list
 * or the top score, but nothing reads them.
 */
package ru.yandex.speechkit.gui;

import android.support.annotation.NonNull;

import java.util.List;

import ru.yandex.speechkit.Error;

/**
 * Final, with static methods only; no caller needs an instance.
 */
final class EventLoggerRegister {
    public static void onSpeakFragmentRecognizerDialogClick() {
    }

    public static void onSpeakFragmentShowResult(List<String> results) {
    }

    public static void onSpeakFragmentPlaySoundAndStartRecognizer() {
    }

    public static void onSpeakFragmentInitSpeakUiState() {
    }

    public static void onSpeakFragmentUnmuteAudio() {
    }

    public static void onSpeakFragmentStartPulsatingAnimator() {
    }

    public static void onSpeakFragmentRecordingDone() {
    }

    public static void onSpeakFragmentRecognitionDone() {
    }

    public static void onSpeakFragmentStartSoundComplete() {
    }

    public static void onSpeakFragmentSpeechDetected() {
    }

    public static void onSpeakFragmentPartialResult() {
    }

    public static void onSpeakFragmentSpeechEnds() {
    }

    public static void onSpeakFragmentRecognitionError() {
    }

    public static void onHypothesesFragmentRetryViewClick() {
    }

    /**
     * The score and text passed here are accepted and ignored.
     */
    public static void onHypothesesFragmentCreateView(int topScore, String topResult) {
    }

    public static void onHypothesesFragmentResume() {
    }

    public static void onErrorFragmentRepeatClick() {
    }

    /**
     * ErrorFragment calls this only when it has an Error, which is why the parameter is non-null.
     */
    public static void onErrorFragmentCreateView(@NonNull Error error) {
    }

    public static void onResumeErrorFragment() {
    }

    public static void onAudioHelperPlayStartSound() {
    }

    public static void onRecognizerDialogContentAnimationEndAfterPresent() {
    }

    public static void onRecognizerDialogContentAnimateClosing() {
    }

    public static void onRecognizerDialogContentAnimateOpening() {
    }

    public static void onRecognizerDialogContentTouchContainer() {
    }

    public static void onRecognizerDialogContentAnimationEndAfterDismiss() {
    }

    public static void onRecognizerActivityFragmentDestroy() {
    }

    public static void onRecognizerActivityFragmentUserLeaveHint() {
    }

    public static void onRecognizerActivityFragmentBackPressed() {
    }

    public static void onRecognizerActivityFragmentCreate() {
    }
}

/*
 * Declares a logging contract: implementations receive an event name, alone or with a map of named
 * values, through the two reportEvent overloads, and the string constants give fixed names and
 * values to pass to them. The interface holds no state and sets no call order, so what gets
 * recorded and when is decided by each implementation.
 */
package ru.yandex.speechkit;

import android.support.annotation.NonNull;

import java.util.Map;

public interface EventLogger {
	/**
	 * Interface fields are implicitly public static final, so each of these strings is a
	 * compile-time constant inlined into callers; changing a value means recompiling every caller
	 * that uses it.
	 */
	String EVENT_SCREEN_SHOWN = "ysk_gui_screen_shown";
	String PARAM_SCREEN_NAME = "screen_name";
    String PARAM_TEXT = "text";

	/**
	 * Values and identifiers do not always line up, for example SCREEN_NAME_HYPOTHESES holds a
	 * value ending in fragment_result, so anything matching on received names must use the string
	 * value, not the constant name.
	 */
	String SCREEN_NAME_SPEAK = "ysk_gui_speak";
	String SCREEN_NAME_ANALYSING = "ysk_gui_analyzing";
	String SCREEN_NAME_HYPOTHESES = "ysk_gui_fragment_result";
	String SCREEN_NAME_NO_VOICE_DETECTED = "ysk_gui_no_voice_detected";
	String SCREEN_NAME_CONNECTION_ERROR = "ysk_gui_connection_error";
	String SCREEN_NAME_UNKNOWN_ERROR = "ysk_gui_unknown_error";
	String SCREEN_NAME_CANT_USE_MICROPHONE = "ysk_gui_cant_use_microphone";

	String EVENT_HYPOTHESIS_SELECTED = "ysk_gui_hypothesis_selected";
	String PARAM_HYPOTHESIS_SELECTED_INDEX = "hypothesis_index";
	String PARAM_HYPOTHESIS_SELECTED_TEXT = "hypothesis_text";
	String PARAM_HYPOTHESIS_LIST = "hypothesis_list";

	String EVENT_BUTTON_READY_PRESSED = "ysk_gui_button_ready_pressed";
	String EVENT_BUTTON_REPEAT_PRESSED = "ysk_gui_button_repeat_pressed";
	String EVENT_BUTTON_BACK_PRESSED = "ysk_gui_button_back_pressed";
	String EVENT_BUTTON_CANCEL_PRESSED = "ysk_gui_button_cancel_pressed";

	/**
	 * Only the string value reaches reportEvent, so an identifier here can be renamed freely while
	 * its value must stay as it is for receivers to keep matching.
	 */
	String EVENT_PHRASE_SPOTTER_ENERGY = "ysk_ps_energe_stat";
	String PARAM_PSE_CURRENT = "ysk_pse_current";
	String PARAM_PSE_TICKS_PER_MINUTE = "ysk_pse_ticks_per_minute";

	String RECOGNIZER_DIALOG_ACTIVITY_CREATE = "ysk_gui_create";
	String RECOGNIZER_DIALOG_ACTIVITY_DESTROY = "ysk_gui_destroy";
	String RECOGNIZER_DIALOG_ACTIVITY_COLLAPSE = "ysk_gui_go_to_background";

	/**
	 * The timing names from here on use camelCase values without the ysk prefix carried by the
	 * event names above.
	 */
	String TIMING_EVENTS_KEY = "ysk_ui_timing_key";

	String TIMING_EVENT_RECOGNIZER_START = "recognizerStart";
	String TIMING_EVENT_OPEN_ERROR_SCREEN = "openErrorScreen";
	String TIMING_EVENT_OPEN_HYPOTHESES_SCREEN = "openHypothesesScreen";
	String TIMING_EVENT_SELECT_HYPOTHESIS = "selectHypothesis";
	String TIMING_EVENT_BUTTON_RETRY_PRESSED = "retry";

	String TIMING_EVENT_RECOGNIZER_READY = "onRecognizerReadyToRecognize";
	String TIMING_EVENT_RECOGNIZER_SPEECH_BEGINS = "onRecognizerSpeechBegins";
	String TIMING_EVENT_RECOGNIZER_SPEECH_ENDS = "onRecognizerSpeechEnds";
	String TIMING_EVENT_RECOGNIZER_RECOGNITION_DONE = "onRecognizerRecognitionDone";
	String TIMING_EVENT_RECOGNIZER_RECOGNITION_FAIL = "onRecognizerRecognitionFail";
	String TIMING_EVENT_RECOGNIZER_PARTIAL = "onRecognizerPartial";

	/**
	 * These and the animation names below come in before and after pairs, one pair per step.
	 */
	String TIMING_EVENT_EARCON_BEFORE_PLAY = "earconBeforePlay";
	String TIMING_EVENT_EARCON_AFTER_PLAY = "earconAfterPlay";

	String TIMING_EVENT_ANIMATION_DIALOG_BEFORE_PRESENT = "animationDialogBeforePresent";
	String TIMING_EVENT_ANIMATION_DIALOG_AFTER_PRESENT = "animationDialogAfterPresent";

	String TIMING_EVENT_ANIMATION_DIALOG_BEFORE_DISMISS = "animationDialogBeforeDismiss";
	String TIMING_EVENT_ANIMATION_DIALOG_AFTER_DISMISS = "animationDialogAfterDismiss";

	/**
	 * Report event without params.
	 */
    void reportEvent(@NonNull String eventName);

	/**
	 * Report event with specific params.
	 */
    void reportEvent(@NonNull String eventName, @NonNull Map<String, Object> eventData);
}

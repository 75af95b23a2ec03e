/*
 * Carries a numeric code and a message from the speech library. The constructor accepts any int
 * and does not check it against the ERROR_ constants.
 */
package ru.yandex.speechkit;

import java.io.Serializable;

/**
 * SpeechKit's error details
 */
public final class Error implements Serializable {

    private static final String CLASS_NAME = "Error";

    /**
     * The constants run from 1 to 14 with no gaps and no zero value.
     */
    public static final int ERROR_INVALID_API_KEY = 1;
    public static final int ERROR_AUDIO_RECORDING = 2;
    public static final int ERROR_AUDIO_PLAYING = 3;
    public static final int ERROR_AUDIO_PERMISSIONS = 4;
    public static final int ERROR_AUDIO_INTERRUPTED = 5;
    public static final int ERROR_AUDIO_ENCODING = 6;
    public static final int ERROR_NETWORK = 7;
    public static final int ERROR_SERVER = 8;
    public static final int ERROR_NO_SPEECH_DETECTED = 9;
    public static final int ERROR_NO_TEXT_TO_SYNTHESIZE = 10;
    public static final int ERROR_MODEL = 11;
    public static final int ERROR_BIOMETRY = 12;
    public static final int ERROR_PLATFORM_RECOGNITION = 13;
    public static final int ERROR_AUDIO_PERMISSIONS_WITH_NEVER_ASK_AGAIN = 14;

    /**
     * Set only by the constructor; there are no setters, so an Error keeps its values after
     * creation.
     */
    private int code;

    private String message;

    /**
     * Both values are stored as given; a null message is kept and shows as null in toString.
     */
    public Error(int code, String errorText) {
        this.code = code;
        this.message = errorText;
    }

    /**
     * Gets error code
     */
    public int getCode() {
        return code;
    }

    /**
     * Gets error text
     */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Error{" +
                "message='" + message + '\'' +
                ", code=" + code +
                '}';
    }
}

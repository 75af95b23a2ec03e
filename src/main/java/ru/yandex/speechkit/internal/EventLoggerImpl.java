/*
 * Forwards SpeechKit events to an optional external logger and drops them while none is set. It
 * also tracks the current screen name. It logs a screen-shown event only when the name changes and
 * tags each button press with the last name seen. UI timing events are reported only while that
 * logging is switched on.
 */
package ru.yandex.speechkit.internal;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import ru.yandex.speechkit.EventLogger;
import ru.yandex.speechkit.SpeechKit;

public class EventLoggerImpl implements EventLogger {

    @Nullable
    private EventLogger externalLogger;
    private String curScreenName = "";
    private boolean logUiTimings;
    /**
     * Fixed parameters sent with every UI timing event; the timing key itself travels as the event
     * name.
     */
    private final Map<String, Object> uiTimingsMap = new HashMap<String, Object>() {{
        put("ysk_ui_timing_key", "");
    }};

    /**
     * Created along with the logger, so it binds to the Looper of the constructing thread;
     * reportEventInternal posts its work onto it.
     */
    private Handler handler = new Handler();

    public void setExternalLogger(@Nullable EventLogger externalLogger) {
        this.externalLogger = externalLogger;
    }

    @Override
    public void reportEvent(@NonNull String eventName) {
        if (externalLogger != null) {
            externalLogger.reportEvent(eventName);
        }
    }

    @Override
    public void reportEvent(@NonNull String eventName, @NonNull Map<String, Object> eventParameters) {
        if (externalLogger != null) {
            externalLogger.reportEvent(eventName, eventParameters);
        }
    }

    private static void reportEventInternal(final String eventName, final Map<String, Object> eventParameters) {
        SpeechKit.getInstance().getEventLogger().handler.post(new Runnable() {
            @Override
            public void run() {
                SpeechKit.getInstance().getEventLogger().reportEvent(eventName, eventParameters);
            }
        });
    }

    public void setAndLogScreenName(String screenName, Map<String, Object> eventParamsToAppend) {
        // A repeated name returns early, so switching to A, A, then B logs two events.
        if (curScreenName.equals(screenName)) {
            return;
        }
        curScreenName = screenName;
        Map<String, Object> eventParams;
        if (eventParamsToAppend == null) {
            eventParams = new HashMap<>();
        } else {
            // The caller's map is used as is, so screen_name is written into it.
            eventParams = eventParamsToAppend;
        }
        eventParams.put("screen_name", screenName);
        reportEvent("ysk_gui_screen_shown", eventParams);
    }

    public void logButtonPressed(String eventName, Map<String, Object> eventParamsToAppend) {
        Map<String, Object> eventParams;
        if (eventParamsToAppend == null) {
            eventParams = new HashMap<>();
        } else {
            eventParams = eventParamsToAppend;
        }
        eventParams.put("screen_name", curScreenName);
        reportEvent(eventName, eventParams);
    }

    public void logUiTimingsEvent(@NonNull String uiTimingsKey) {
        if (logUiTimings) {
            reportEvent(uiTimingsKey, uiTimingsMap);
        }
    }

    public void setLogUiTimings(boolean logUiTimings) {
        this.logUiTimings = logUiTimings;
    }
}

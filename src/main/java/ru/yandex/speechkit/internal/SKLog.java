/*
 * Static logging front end that filters messages against a process-wide level and writes them to
 * Android's Log under a tag, "SpeechKitAndroid" by default. The public d, i, w and e overloads
 * each fix a level and use one of three private paths: plain message, message plus stack trace, or
 * String.format pattern. logMethod writes a debug line that names the calling class and method
 * with its arguments, which it finds by walking the current thread's stack.
 */
package ru.yandex.speechkit.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import ru.yandex.speechkit.BaseSpeechKit;

public final class SKLog {
    private SKLog() {
        // Throwing keeps even reflective instantiation from creating an instance of this
        // static-only class.
        throw new UnsupportedOperationException();
    }

    @NonNull
    private static BaseSpeechKit.LogLevel logLevel = BaseSpeechKit.LogLevel.LOG_WARN;

    private static boolean shouldLog(@NonNull BaseSpeechKit.LogLevel level) {
        // A level passes when its enum ordinal is at or below the threshold's. Which levels pass
        // therefore depends on the declaration order of BaseSpeechKit.LogLevel: with the threshold
        // at LOG_WARN, exactly the constants declared no later than LOG_WARN are written.
        return level.ordinal() <= logLevel.ordinal();
    }


    private static final String TAG = "SpeechKitAndroid";

    private static void log(@NonNull BaseSpeechKit.LogLevel level, @Nullable String msg) {
        log(TAG, level, msg);
    }
    private static void log(@NonNull String tag, @NonNull BaseSpeechKit.LogLevel level, @Nullable String msg) {
        if (shouldLog(level)) {
            // String.valueOf turns a null message into the text "null".
            Log.println(convertSKLogLevelToAndroidPriority(level), tag, String.valueOf(msg));
        }
    }

    private static void log(@NonNull BaseSpeechKit.LogLevel level, @Nullable String msg, @NonNull Throwable tr) {
        log(TAG, level, msg, tr);
    }
    private static void log(@NonNull String tag, @NonNull BaseSpeechKit.LogLevel level, @Nullable String msg, @NonNull Throwable tr) {
        if (shouldLog(level)) {
            // Concatenation also renders a null message as "null", and the stack trace follows on
            // a new line.
            Log.println(convertSKLogLevelToAndroidPriority(level), tag, msg + '\n' + Log.getStackTraceString(tr));
        }
    }

    private static void log(@NonNull BaseSpeechKit.LogLevel level, @NonNull String format, @Nullable Object... args) {
        log(TAG, level, format, args);
    }
    private static void log(@NonNull String tag, @NonNull BaseSpeechKit.LogLevel level, @NonNull String format, @Nullable Object... args) {
        if (shouldLog(level)) {
            // Formatting happens only after the level check, so filtered calls skip the cost of
            // String.format. A pattern that does not match its arguments throws from here.
            Log.println(convertSKLogLevelToAndroidPriority(level), tag, String.format(format, args));
        }
    }

    /**
     * Used as a prefix, so nested and anonymous classes of SKLog also count as logger frames.
     */
    private static final String CLASS_NAME = SKLog.class.getName();

    @Nullable
    private static StackTraceElement getTraceElement(@NonNull StackTraceElement[] stackTrace) {
        if (stackTrace.length == 0) {
            return null;
        }

        // The loop stops one short of the end because each step reads the next element.
        for (int i = 0; i < stackTrace.length - 1; ++i) {
            StackTraceElement traceElementCurrent = stackTrace[i];
            StackTraceElement traceElementNext = stackTrace[i + 1];

            if (traceElementCurrent.getClassName().startsWith(CLASS_NAME)
                    && !traceElementNext.getClassName().startsWith(CLASS_NAME)) {
                return traceElementNext;
            }
        }

        return stackTrace[stackTrace.length - 1];
    }

    private static String getMethodLog(@Nullable  Object... args) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        StackTraceElement element = getTraceElement(stackTrace);

        String className = "unknown";
        String methodName = "unknown";

        if (element != null) {
            // The regex removes everything through the last dot, so a.b.Foo$Bar becomes Foo$Bar.
            className = element.getClassName().replaceAll(".*\\.", "");
            methodName = element.getMethodName();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("--> ");
        sb.append(className);
        sb.append(".");
        sb.append(methodName);
        sb.append("(");

        // A call with no arguments gives an empty array and prints "()", and an explicit null
        // array prints the same. Null elements print as "null", so the arguments 1 and null give
        // "--> Foo.bar(1, null);".
        if (args != null) {
            for (int i = 0; i < args.length; ++i) {
                if (i != 0) {
                    sb.append(", ");
                }
                sb.append(args[i]);
            }
        }

        sb.append(");");
        return sb.toString();
    }

    private static int convertSKLogLevelToAndroidPriority(@NonNull BaseSpeechKit.LogLevel level) {
        switch (level) {
            case LOG_DEBUG:
                return Log.DEBUG;

            case LOG_INFO:
                return Log.INFO;

            case LOG_WARN:
                return Log.WARN;

            case LOG_ERROR:
                return Log.ERROR;

            // Any other LogLevel constant maps to VERBOSE.
            default:
                return Log.VERBOSE;
        }
    }

    // -- Interface -------------------------------------------------------------------------------

    public static void setLogLevel(@NonNull BaseSpeechKit.LogLevel logLevel) {
        SKLog.logLevel = logLevel;
    }

    @NonNull
    public static BaseSpeechKit.LogLevel getLogLevel() {
        return logLevel;
    }

    public static void d(@NonNull String tag, @Nullable String msg) {
        log(tag,BaseSpeechKit.LogLevel.LOG_DEBUG, msg);
    }
    public static void d(@Nullable String msg) {
        log(BaseSpeechKit.LogLevel.LOG_DEBUG, msg);
    }
    public static void d(@NonNull String tag, @Nullable String msg, @NonNull Throwable tr) {
        log(tag, BaseSpeechKit.LogLevel.LOG_DEBUG, msg, tr);
    }
    public static void d(@Nullable String msg, @NonNull Throwable tr) {
        log(BaseSpeechKit.LogLevel.LOG_DEBUG, msg, tr);
    }
    public static void d(@NonNull String tag, @NonNull String format, @Nullable Object... args) {
        log(tag, BaseSpeechKit.LogLevel.LOG_DEBUG, format, args);
    }
    public static void d(@NonNull String format, @Nullable Object... args) {
        log(BaseSpeechKit.LogLevel.LOG_DEBUG, format, args);
    }

    public static void i(@NonNull String tag, @Nullable String msg) {
        log(tag, BaseSpeechKit.LogLevel.LOG_INFO, msg);
    }
    public static void i(@Nullable String msg) {
        log(BaseSpeechKit.LogLevel.LOG_INFO, msg);
    }
    public static void i(@NonNull String tag, @Nullable String msg, @NonNull Throwable tr) {
        log(tag, BaseSpeechKit.LogLevel.LOG_INFO, msg, tr);
    }
    public static void i(@Nullable String msg, @NonNull Throwable tr) {
        log(BaseSpeechKit.LogLevel.LOG_INFO, msg, tr);
    }
    public static void i(@NonNull String tag, @NonNull String format, @Nullable Object... args) {
        log(tag, BaseSpeechKit.LogLevel.LOG_INFO, format, args);
    }
    public static void i(@NonNull String format, @Nullable Object... args) {
        log(BaseSpeechKit.LogLevel.LOG_INFO, format, args);
    }

    public static void w(@NonNull String tag, @Nullable String msg) {
        log(tag, BaseSpeechKit.LogLevel.LOG_WARN, msg);
    }
    public static void w(@Nullable String msg) {
        log(BaseSpeechKit.LogLevel.LOG_WARN, msg);
    }
    public static void w(@NonNull String tag, @Nullable String msg, @NonNull Throwable tr) {
        log(tag, BaseSpeechKit.LogLevel.LOG_WARN, msg, tr);
    }
    public static void w(@Nullable String msg, @NonNull Throwable tr) {
        log(BaseSpeechKit.LogLevel.LOG_WARN, msg, tr);
    }
    public static void w(@NonNull String tag, @NonNull String format, @Nullable Object... args) {
        log(tag, BaseSpeechKit.LogLevel.LOG_WARN, format, args);
    }
    public static void w(@NonNull String format, @Nullable Object... args) {
        log(BaseSpeechKit.LogLevel.LOG_WARN, format, args);
    }

    public static void e(@NonNull String tag, @Nullable String msg) {
        log(tag, BaseSpeechKit.LogLevel.LOG_ERROR, msg);
    }
    public static void e(@Nullable String msg) {
        log(BaseSpeechKit.LogLevel.LOG_ERROR, msg);
    }
    public static void e(@NonNull String tag, @Nullable String msg, @NonNull Throwable tr) {
        log(tag, BaseSpeechKit.LogLevel.LOG_ERROR, msg, tr);
    }
    public static void e(@Nullable String msg, @NonNull Throwable tr) {
        log(BaseSpeechKit.LogLevel.LOG_ERROR, msg, tr);
    }
    public static void e(@NonNull String tag, @NonNull String format, @Nullable Object... args) {
        log(tag, BaseSpeechKit.LogLevel.LOG_ERROR, format, args);
    }
    public static void e(@NonNull String format, @Nullable Object... args) {
        log(BaseSpeechKit.LogLevel.LOG_ERROR, format, args);
    }

    public static void logMethod(@Nullable Object... args) {
        logMethodWithTag(TAG, args);
    }
    public static void logMethodWithTag(@NonNull String tag, @Nullable Object... args) {
        // Output is gated on the debug level and always written at Android DEBUG priority. The
        // stack walk is skipped when the line is filtered out.
        if (shouldLog(BaseSpeechKit.LogLevel.LOG_DEBUG)) {
            Log.println(Log.DEBUG, tag, getMethodLog(args));
        }
    }
}

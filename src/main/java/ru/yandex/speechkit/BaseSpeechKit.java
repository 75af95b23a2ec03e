/*
 * Loads the native speech library and forwards configuration to it. init must run first, because
 * every other instance method calls a native method that exists only once the library is loaded.
 * The UUID, dump path, device id and log level live on the native side and are read back through
 * matching getters. The location provider and the event logger wrapper are held in Java fields.
 */
package ru.yandex.speechkit;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.getkeepsafe.relinker.ReLinker;

import ru.yandex.speechkit.internal.DefaultLocationProvider;
import ru.yandex.speechkit.internal.EventLoggerImpl;
import ru.yandex.speechkit.internal.SKLog;

public class BaseSpeechKit {
    @Nullable
    private LocationProvider locationProvider = null;
    /**
     * This wrapper is never reassigned in this class; setEventLogger only swaps the external
     * logger inside it, so getEventLogger keeps returning this same instance.
     */
    @NonNull
    private EventLoggerImpl eventLogger = new EventLoggerImpl();

    protected BaseSpeechKit() {
    }

    public void init(@NonNull final Context context,
                     @NonNull final String apiKey)
            throws LibraryInitializationException {
        init(context, apiKey, new DefaultLocationProvider(context));
    }

    public void init(@NonNull final Context context,
                     @NonNull final String apiKey,
                     @NonNull final LocationProvider locationProvider)
            throws LibraryInitializationException {
        // The API key itself is not written to the log.
        SKLog.logMethod("<hidden>");

        // The provider is stored before the library load, so it stays set even if loading then
        // throws.
        this.locationProvider = locationProvider;
        // Any Throwable from loading, including linkage errors, is wrapped in the checked
        // LibraryInitializationException, and native_init is then never reached.
        try {
            ReLinker.loadLibrary(context, "YandexSpeechKitJni.3.12.2");
        } catch (Throwable e) {
            throw new LibraryInitializationException(e);
        }

        // Passes the application context, which lives as long as the process, rather than the
        // context the caller gave.
        native_init(context.getApplicationContext(), apiKey);
    }

    /**
     * Sets the UUID that identifies the device.
     */
    public void setUuid(@NonNull final String uuid) {
        native_setUuid(uuid);
    }

    /**
     * Gets the API key
     */
    @NonNull
    public String getApiKey() {
        return native_getApiKey();
    }


    /**
     * Gets current UUID
     */
    @NonNull
    public String getUuid() {
        return native_getUuid();
    }

    /**
     * Sets the directory for audio dumps.
     */
    public void setDumpPath(@NonNull final String dumpPath) {
        native_setDumpPath(dumpPath);
    }

    /**
     * Gets dump audio directory
     */
    @NonNull
    public String getDumpPath() {
        return native_getDumpPath();
    }

    /**
     * Changes logging level
     *
     * @param logLevel is new required logging level
     */
    public void setLogLevel(final LogLevel logLevel) {
        // The enum ordinal is what native code receives, so LOG_ERROR sends 0 and LOG_DEBUG sends
        // 3; reordering the constants changes those values. A null level throws here before either
        // side is updated.
        native_setLogLevel(logLevel.ordinal());
        SKLog.setLogLevel(logLevel);
    }

    public Context getContext() {
        return (Context) native_getContext();
    }

    @Nullable
    public LocationProvider getLocationProvider() {
        return locationProvider;
    }

    @NonNull
    public EventLoggerImpl getEventLogger() {
        return eventLogger;
    }

    public void setEventLogger(@Nullable final EventLogger eventLogger) {
        // The external logger is set on the wrapper first. Native code then gets the wrapper when
        // a logger is present and null when it is cleared, so native events reach the external
        // logger only through the wrapper.
        this.eventLogger.setExternalLogger(eventLogger);
        if (eventLogger == null) {
            this.native_setEventLogger(null);
        } else {
            this.native_setEventLogger(this.eventLogger);
        }
    }

    /**
     * Replaces the default device id
     */
    public void setDeviceId(@NonNull String deviceId) {
        native_setDeviceId(deviceId);
    }

    @NonNull
    public String getDeviceId() {
        return native_getDeviceId();
    }

    public static String getVersion() {
        // Read from the build constant rather than the native library, so it works before init.
        return BuildConfig.LIBSPEECHKIT_VERSION;
    }

    private native void native_init(final Context context, final String apiKey);

    private native void native_setUuid(final String uuid);

    private native String native_getApiKey();

    private native String native_getUuid();

    private native void native_setDumpPath(final String dumpPath);

    private native String native_getDumpPath();

    private native void native_setLogLevel(final int loggingLevel);

    private native Object native_getContext();

    private native void native_setEventLogger(final EventLogger logger);

    private native void native_setDeviceId(final String deviceId);

    private native String native_getDeviceId();

    private static native String native_getVersion();

    /**
     * Logging levels defined in library
     */
    @SuppressWarnings("EnumConstantNamingConvention")
    public enum LogLevel {
        LOG_ERROR,
        LOG_WARN,
        LOG_INFO,
        LOG_DEBUG,
    }

    /**
     * SpeechKit's JNI library loading error
     */
    public static class LibraryInitializationException extends Exception {
        public LibraryInitializationException(@NonNull Throwable e) {
            super(e);
        }
    }
}

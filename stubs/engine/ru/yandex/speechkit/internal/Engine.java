/*
 * The engine stand-in's core. The library's native speech engine (a JNI library) can't be had;
 * Robolectric shadows of the native methods take its place under tests, and this class holds what
 * they share: the settings that init and the setters give, and one registry of native handles
 * (ids from 1) for every object the stand-in creates.
 */
package ru.yandex.speechkit.internal;

import android.content.Context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import ru.yandex.speechkit.EventLogger;

public final class Engine {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Object> handles = new ConcurrentHashMap<>();

    public static volatile Context context;
    public static volatile String apiKey = "";
    public static volatile String uuid = UUID.randomUUID().toString().replace("-", "");
    public static volatile String deviceId = UUID.randomUUID().toString().replace("-", "");
    public static volatile String dumpPath = "";
    public static volatile int logLevel;
    public static volatile EventLogger eventLogger;

    private Engine() {
    }

    public static long register(Object object) {
        final long handle = nextHandle.getAndIncrement();
        handles.put(handle, object);
        return handle;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(long handle) {
        return (T) handles.get(handle);
    }

    /**
     * What the handle names when it is of the given type; otherwise logs that and returns null, as
     * a call on a destroyed or foreign handle does nothing.
     */
    public static <T> T get(long handle, Class<T> type) {
        final Object object = handles.get(handle);
        if (type.isInstance(object)) {
            return type.cast(object);
        }
        SKLog.e("No " + type.getSimpleName() + " for handle " + handle);
        return null;
    }

    public static void release(long handle) {
        handles.remove(handle);
    }

    /** A system property that points the engine at another service instead of the stand-in. */
    public static final String SERVICE_URL_PROPERTY = "engine.serviceUrl";

    /** Starts the speech service stand-in (once) unless the engine is pointed elsewhere. */
    public static void startService() {
        if (System.getProperty(SERVICE_URL_PROPERTY) == null) {
            SpeechService.start();
        }
    }

    /** The URL every request connects to: the property's, or the stand-in service's. */
    public static String serviceUrl() {
        final String url = System.getProperty(SERVICE_URL_PROPERTY);
        return url != null ? url : SpeechService.start();
    }

    /**
     * An empty API key makes every later request fail with ERROR_INVALID_API_KEY.
     */
    public static boolean hasApiKey() {
        return apiKey != null && !apiKey.isEmpty();
    }
}

/*
 * Part of the engine stand-in (see ru.yandex.speechkit.internal.Engine): BaseSpeechKit's natives
 * keep what init and the setters give.
 */
package ru.yandex.speechkit;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.yandex.speechkit.internal.Engine;

@Implements(BaseSpeechKit.class)
public class ShadowBaseSpeechKit {
    @Implementation
    protected void native_init(Context context, String apiKey) {
        Engine.context = context;
        Engine.apiKey = apiKey;
        Engine.startService();
    }

    @Implementation
    protected void native_setUuid(String uuid) {
        Engine.uuid = uuid;
    }

    @Implementation
    protected String native_getApiKey() {
        return Engine.apiKey;
    }

    @Implementation
    protected String native_getUuid() {
        return Engine.uuid;
    }

    @Implementation
    protected void native_setDumpPath(String dumpPath) {
        Engine.dumpPath = dumpPath;
    }

    @Implementation
    protected String native_getDumpPath() {
        return Engine.dumpPath;
    }

    @Implementation
    protected void native_setLogLevel(int level) {
        Engine.logLevel = level;
    }

    @Implementation
    protected Object native_getContext() {
        return Engine.context;
    }

    @Implementation
    protected void native_setEventLogger(EventLogger logger) {
        Engine.eventLogger = logger;
    }

    @Implementation
    protected void native_setDeviceId(String deviceId) {
        Engine.deviceId = deviceId;
    }

    @Implementation
    protected String native_getDeviceId() {
        return Engine.deviceId;
    }

    @Implementation
    protected static String native_getVersion() {
        return BuildConfig.LIBSPEECHKIT_VERSION;
    }
}

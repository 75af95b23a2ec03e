/*
 * Checks that the SpeechKit singleton keeps what init and its setters are given and hands it back.
 * This includes a location from a LocationProvider, read through an internal helper. The second
 * test checks that the event-logger wrapper forwards events only while a logger is set.
 */
package ru.yandex.speechkit;

import android.app.Application;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Map;

import ru.yandex.speechkit.internal.EventLoggerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class SpeechKitSetupTest {
    @Test
    public void initKeepsSettingsContextAndLocation() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Location location = new Location("test");
        location.setLatitude(55.75);
        location.setLongitude(37.62);
        final SpeechKit speechKit = SpeechKit.getInstance();
        // The provider returns a fixed location, which getLocation below must reproduce.
        speechKit.init(app, "key", new LocationProvider() {
            @Override
            public Location getLocation() {
                return location;
            }
        });

        speechKit.setUuid("uuid-1");
        speechKit.setDeviceId("device-1");
        speechKit.setDumpPath("/tmp/dumps");
        // The level is read back from SKLog, not from SpeechKit itself.
        speechKit.setLogLevel(BaseSpeechKit.LogLevel.LOG_DEBUG);
        assertEquals("uuid-1", speechKit.getUuid());
        assertEquals("device-1", speechKit.getDeviceId());
        assertEquals("/tmp/dumps", speechKit.getDumpPath());
        assertEquals("key", speechKit.getApiKey());
        assertEquals(BaseSpeechKit.LogLevel.LOG_DEBUG, ru.yandex.speechkit.internal.SKLog.getLogLevel());
        // The stored context must be the application context itself, compared by identity.
        assertSame(app.getApplicationContext(), speechKit.getContext());
        assertEquals("3.12.2", SpeechKit.getVersion());

        // PlatformInfoHelper is reached by reflection through its class name; its static
        // getLocation takes a Context and returns latitude, then longitude.
        final Method getLocation = Class.forName("ru.yandex.speechkit.internal.PlatformInfoHelper")
                .getMethod("getLocation", android.content.Context.class);
        final double[] latLon = (double[]) getLocation.invoke(null, app);
        // Each coordinate is compared with a tolerance of 1e-9.
        assertEquals(55.75, latLon[0], 1e-9);
        assertEquals(37.62, latLon[1], 1e-9);
    }

    @Test
    public void eventLoggerIsSetAndCleared() throws Exception {
        SpeechKit.getInstance().init(RuntimeEnvironment.getApplication(), "key");
        final StringBuilder events = new StringBuilder();
        final EventLogger logger = new EventLogger() {
            @Override
            public void reportEvent(String eventName) {
                events.append(eventName);
            }

            @Override
            public void reportEvent(String eventName, Map<String, Object> eventParameters) {
                events.append(eventName);
            }
        };
        // The wrapper is fetched before any logger is set, so it must forward to whichever logger
        // is set when an event is reported; "second", sent after clearing, is dropped.
        final EventLoggerImpl wrapper = SpeechKit.getInstance().getEventLogger();
        SpeechKit.getInstance().setEventLogger(logger);
        wrapper.reportEvent("first");
        SpeechKit.getInstance().setEventLogger(null);
        wrapper.reportEvent("second");
        assertEquals("first", events.toString());
    }
}

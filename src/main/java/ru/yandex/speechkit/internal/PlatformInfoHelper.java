/*
 * Static queries for app, device, screen, locale, location and time zone data, serving the native
 * Platform interface. Each call reads its value fresh from Android or SpeechKit and keeps no
 * state. Some missing values come back as empty strings or zeros instead of failing.
 */
package ru.yandex.speechkit.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;
import java.util.TimeZone;

import ru.yandex.speechkit.LocationProvider;
import ru.yandex.speechkit.SpeechKit;

/**
 * Helper class for native Platform interface
 */
class PlatformInfoHelper {

    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        CharSequence charSequence = context.getPackageManager().getApplicationLabel(applicationInfo);

        // An app without a label yields an empty string rather than null.
        return charSequence == null ? "" : String.valueOf(charSequence);
    }

    public static String getAppVersion(Context context) {
        String version = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            SKLog.e(e.getMessage());
        }
        return version;
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static int[] getScreenMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        wm.getDefaultDisplay().getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // The order is width then height, in pixels of the default display; a 1080 by 1920
        // portrait screen yields {1080, 1920}.
        return new int[] { width, height };
    }

    public static String getLocale() {
        // Locale.toString joins language and country with an underscore, for example en_US.
        return Locale.getDefault().toString();
    }

    public static double[] getLocation(Context context) {
        LocationProvider locationProvider = SpeechKit.getInstance().getLocationProvider();
        if (locationProvider != null) {
            Location location = locationProvider.getLocation();
            if (location != null) {
                return new double[] {location.getLatitude(), location.getLongitude()};
            }
        }
        // With no provider, or no known location, the result is {0.0, 0.0}, which cannot be told
        // apart from a real fix at latitude 0, longitude 0.
        return new double[] {0.0, 0.0};
    }

    public static String getAppDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getOlsonDbTimezoneName() {
        // An Olson time zone ID such as Europe/Moscow.
        return TimeZone.getDefault().getID();
    }
}

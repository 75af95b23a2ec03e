/*
 * Returns the most recent cached location among the enabled providers, limited by the location
 * permission the app holds. getLocation first checks fine, then coarse permission, and asks the
 * system LocationManager for each enabled provider's last known fix. It keeps the fix with the
 * latest timestamp. A missing permission, a missing service or a SecurityException each yield null
 * instead.
 */
package ru.yandex.speechkit.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.yandex.speechkit.LocationProvider;

/**
 * Gives the last known location from the system LocationManager, or null without a location
 * permission or a fix.
 */
public class DefaultLocationProvider implements LocationProvider {
    @NonNull
    private final Context context;

    public DefaultLocationProvider(@NonNull Context context) {
        // Stores the application context rather than the one passed in, so the provider does not
        // keep a shorter-lived context such as an Activity reachable.
        this.context = context.getApplicationContext();
    }

    @Nullable
    @Override
    public Location getLocation() {
        final boolean fine = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        // Coarse permission is checked only when fine permission is missing; with neither, no
        // provider is queried at all.
        if (!fine && !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return null;
        }
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                // With coarse permission alone, the GPS provider is skipped, because its fixes
                // need fine location permission.
                if (!fine && LocationManager.GPS_PROVIDER.equals(provider)) {
                    continue;
                }
                final Location location = manager.getLastKnownLocation(provider);
                // The newest fix by getTime wins. For example, network at 1000 ms and gps at 2000
                // ms gives the gps fix. On a tie, the provider seen first is kept.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // A permission revoked between the check above and these calls surfaces here; it is
            // logged and no location is returned, even if an earlier provider already gave one.
            SKLog.e(e.getMessage());
            return null;
        }
        return best;
    }

    private boolean hasPermission(@NonNull String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}

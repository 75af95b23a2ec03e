package ru.yandex.speechkit;

import android.location.Location;

/**
 * Source of the device position, read through getLocation.
 */
public interface LocationProvider {
	/**
	 * @return Location with device coordinates.
	 */
	Location getLocation();
}

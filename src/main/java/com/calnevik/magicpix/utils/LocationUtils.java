package com.calnevik.magicpix.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.calnevik.magicpix.global.GlobalContext;

public class LocationUtils {

	/**
	 * The newest last known fix among the enabled providers, or null when none has one. No new fix
	 * is requested.
	 */
	public static Location getLastKnownLocation() {
		LocationManager locationManager = (LocationManager) GlobalContext.get(GlobalContext.APP_CONTEXT)
				.getSystemService(Context.LOCATION_SERVICE);
		Location latest = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (latest == null || location.getTime() > latest.getTime())) {
				latest = location;
			}
		}
		return latest;
	}
}

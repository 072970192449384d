package com.elmefen;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known location.
 */
public class LocationRetriever {

	public enum LocationAwareness {
		NORMAL
	}

	/**
	 * The newest last-known fix among the enabled providers, or null without a location
	 * permission or without any fix. No new fix is requested, so the int argument and the
	 * awareness are not needed.
	 */
	public static Location getLastKnownLocation(Activity activity, int interval,
			LocationAwareness awareness) {
		if (!Commons.checkGrantedPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
				&& !Commons.checkGrantedPermission(activity,
						Manifest.permission.ACCESS_COARSE_LOCATION))
			return null;
		LocationManager locationManager = (LocationManager) activity
				.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime()))
				newest = location;
		}
		return newest;
	}
}

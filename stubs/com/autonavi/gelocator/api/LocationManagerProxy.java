/*
 * Stand-in for the location SDK's com.autonavi.gelocator.api.LocationManagerProxy, written for
 * this project: a plain stand-in over the platform android.location.LocationManager, with only the
 * members that unit/more/SelectCityActivity calls. The SDK's own provider ("lbs") is served by the
 * platform's network provider, or else by GPS; the Location reaches the caller as the platform
 * delivers it, so its extras carry the "address" parts (String[]) where the provider gives them.
 */
package com.autonavi.gelocator.api;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class LocationManagerProxy {

	private final LocationManager manager;

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/**
	 * Updates arrive on the calling thread's looper (the main one when it has none). Without a
	 * provider or the location permission, none arrive.
	 */
	public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
		String platform = manager.getAllProviders().contains(provider) ? provider
				: manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
						: LocationManager.GPS_PROVIDER;
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		try {
			manager.requestLocationUpdates(platform, minTime, minDistance, listener, looper);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public void removeUpdates(LocationListener listener) {
		if (listener != null) {
			manager.removeUpdates(listener);
		}
	}

	/**
	 * The SDK's own clean-up; the platform manager keeps nothing for this proxy beyond the
	 * listeners that removeUpdates takes away.
	 */
	public void destroy() {
	}
}

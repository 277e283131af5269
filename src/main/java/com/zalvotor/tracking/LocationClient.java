/*
 * Wraps Android's LocationManager so that one listener receives non-null locations from the best
 * enabled provider matching the caller's criteria. The constructor registers for updates and at
 * once hands over the last known fix. When the provider is disabled, the client drops its
 * registration and chooses a provider again. stop ends the updates.
 */
package com.zalvotor.tracking;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

final class LocationClient implements LocationListener {

	public interface Listener {

		void onLocationChanged(Location location);

	}

	private static final String LOG_TAG = "zalvotor";

	private final LocationManager locationManager;

	private final Criteria criteria;

	private final float minDistance;

	private final long minTime;

	private String currentProvider;

	private Listener listener;

	public LocationClient(Context context, Criteria criteria, long minTime,
			float minDistance, Listener listener) {
		this.locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		this.criteria = criteria;
		this.minTime = minTime;
		this.minDistance = minDistance;
		this.listener = listener;
		updateCurrentProvider();

		// try to get the last known location as a start, please continue to use
		// it until other locations are detected
		Criteria tempCriteria = new Criteria();
		tempCriteria.setAccuracy(Criteria.ACCURACY_FINE);
		tempCriteria.setAltitudeRequired(false);
		tempCriteria.setBearingRequired(false);
		tempCriteria.setCostAllowed(true);
		// Passing false also considers disabled providers, so a cached fix can be found even when
		// its provider is off; the listener may be called before the constructor returns.
		String provider = locationManager.getBestProvider(tempCriteria, false);
		if(provider!=null){			
			Location last = locationManager.getLastKnownLocation(provider);
			onLocationChanged(last);
		}

	}

	public void stop() {
		locationManager.removeUpdates(this);
	}

	private void updateCurrentProvider() {
		// Passing true limits the choice to enabled providers; null means none qualifies, and no
		// updates are requested.
		currentProvider = locationManager.getBestProvider(criteria, true);
		if (currentProvider != null) {
			locationManager.requestLocationUpdates(currentProvider, minTime,
					minDistance, this);
		} else {
			Log.e(LOG_TAG,
					"No location provider for the criteria found. "
							+ "Have you specified the ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION in your android manifest?");
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// getLastKnownLocation returns null when no fix is cached, so null is dropped here.
		if (location != null) {
			listener.onLocationChanged(location);

		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Re-selecting may switch to another enabled provider or leave none registered.
		locationManager.removeUpdates(this);
		updateCurrentProvider();
	}

}

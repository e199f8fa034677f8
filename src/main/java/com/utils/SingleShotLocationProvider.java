/*
 * Gets one location fix per request through a singleton around LocationManager.
 * requestSingleUpdate asks GPS for one fine fix and starts a 5-second timer. On timeout, the timer
 * unregisters GPS and either asks the network provider for a coarse fix, under a second timer, or
 * reports no location. Both timers share the one timeoutTimer field. MyLocationListener cancels
 * that timer, unregisters itself and hands the fix to the callback. It does this only when more
 * than 3 seconds have passed since the last update time that GlobalDataManager records.
 */
package com.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import com.syvitra.GlobalDataManager;

public class SingleShotLocationProvider {

	private static final SingleShotLocationProvider ourInstance = new SingleShotLocationProvider();
	private static final long LOCATION_TIMEOUT = 5000l; // 5 secs
	private static final long MIN_LOCATION_INTERVAL = 3000l; //3 secs
	CountDownTimer timeoutTimer;
	public LocationManager locationManager;
	Context context;

	public static SingleShotLocationProvider getInstance() {
		return ourInstance;
	}

	public void init (Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Runs GPS first, then network after a 5-second timeout, then reports unavailable after
	 * another 5 seconds (at the GPS timeout when the network provider is off).
	 */
	public void requestSingleUpdate(final Context context, final LocationCallback callback) {
		requestSingleUpdate(context, callback, false);
	}

	@SuppressLint("MissingPermission")
	public void requestSingleUpdate(final Context context, final LocationCallback callback, boolean forceIt) {
		// Lets requests work even when init was never called, using the context passed in.
		if (locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		final LocationListener locationListener = new MyLocationListener(callback, forceIt);
		boolean isGPSEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		final boolean isNetworkEnabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (isGPSEnabled) {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			// A null Looper means callbacks arrive on the calling thread's Looper. CountDownTimer
			// also needs one, so this must be called from the main thread or another Looper
			// thread.
			locationManager.requestSingleUpdate(criteria, locationListener, null);
			// Fall back to the network provider if GPS gives no fix in time
			timeoutTimer = new CountDownTimer(LOCATION_TIMEOUT, LOCATION_TIMEOUT) {

				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					// Unregisters GPS first so a late GPS fix cannot reach the callback alongside
					// the network result.
					locationManager.removeUpdates(locationListener);
					if (isNetworkEnabled) {
						getWifiLocation(callback);
					} else if (callback != null) {
						callback.onLocationUnavailable();
					}
				}
			};
			timeoutTimer.start();
		} else if (isNetworkEnabled) {
			getWifiLocation(callback);
		}

		// With both providers off, the callback hears of it before this method returns. When GPS
		// is on, the network provider is tried only after the GPS timeout.
		if (!isGPSEnabled && !isNetworkEnabled && callback != null) {
			callback.onLocationUnavailable();
		}

	}

	@SuppressLint("MissingPermission")
	private void getWifiLocation(final LocationCallback callback) {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		final LocationListener wifiLocationListener = new MyLocationListener(callback);
		locationManager.requestSingleUpdate(criteria, wifiLocationListener, null);
		// Stops whatever timer the field still holds, such as one left from an earlier request,
		// before the field is reused for the network timeout.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		timeoutTimer = new CountDownTimer(LOCATION_TIMEOUT, LOCATION_TIMEOUT) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				locationManager.removeUpdates(wifiLocationListener);
				if (callback != null) {
					callback.onLocationUnavailable();
				}
			}
		};
		timeoutTimer.start();
	}

	/**
	 * Stops only the fallback and the unavailable report. The listeners stay registered, so a
	 * pending fix can still reach the callback.
	 */
	public void cancelTimeoutTimer() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	class MyLocationListener implements LocationListener {

		LocationCallback callback;
		boolean forceIt;

		public MyLocationListener (LocationCallback callback) {
			this.callback = callback;
			forceIt = false;
		}

		public MyLocationListener (LocationCallback callback, boolean forceIt) {
			this.callback = callback;
			this.forceIt = forceIt;
		}

		@Override
		public void onLocationChanged(Location location) {
            Log.d("LOCATION_DEBUG", "ONLOCATIONCHANGED");
			// Fixes within 3 seconds of the last recorded update are dropped; the timer then runs
			// on, so the caller still hears the fallback or that no location is available.
			if (System.currentTimeMillis() - GlobalDataManager.getInstance().getLastLocationUpdateTime() > MIN_LOCATION_INTERVAL) {
				if(SingleShotLocationProvider.this.timeoutTimer != null){
					SingleShotLocationProvider.this.timeoutTimer.cancel();
				}
				if (callback != null) {
					callback.onNewLocationAvailable(location);
				}
				locationManager.removeUpdates(this);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d("LOCATION_DEBUG", "ONSTATUSCHANGED");
        }

		@Override
		public void onProviderEnabled(String provider) {
            Log.d("LOCATION_DEBUG", "ONPROVIDERENABLED");
        }

		@Override
		public void onProviderDisabled(String provider) {
            Log.d("LOCATION_DEBUG", "ONPROVIDERDISABLED");
        }
	}

	public static boolean isLocationEnabled(Context context) {
		LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean network_enabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean gps_enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// True when either provider is on; this does not check location permission.
		if (!network_enabled && !gps_enabled) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Both methods are invoked on the thread that called requestSingleUpdate, through its Looper.
	 */
	public interface LocationCallback {
		void onNewLocationAvailable(Location location);
		void onLocationUnavailable();
	}

}

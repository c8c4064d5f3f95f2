/*
 * Runs as a started Android service that listens for GPS and network location fixes, keeps one
 * best fix in the shared CurrentLocationData object and forwards each accepted fix through
 * LocationChangeEvent. onStartCommand registers a receiver for MainActivity's destroy action and
 * then requests updates from each provider whose permission is granted. Both listeners test a new
 * fix against the stored one with isBetterLocation, so the two providers compete for a single
 * slot. When the destroy broadcast arrives, stopService unregisters the receiver and stops the
 * service, and onDestroy removes both listeners.
 */
package inc.n5sensors.n5opex.location;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import inc.n5sensors.n5opex.DependencyFactory;
import inc.n5sensors.n5opex.MainActivity;
import inc.n5sensors.n5opex.dataHandling.CurrentLocationData;
import inc.n5sensors.n5opex.dataHandling.LocationChangeEvent;

public class LocationService extends Service  {

	/**
	 * Obtained from DependencyFactory, so other components see the same object; both listeners
	 * read and overwrite its location field.
	 */
	public CurrentLocationData mCurrentLocationData;
	private LocationChangeEvent mLocationChangeEvent;


	/**
	 * Minimum time between updates requested from each provider (20 seconds). The distance
	 * threshold passed with it is 0, so only time limits the update rate.
	 */
	private static int LOCATION_UPDATE_TIME_MS = 20000;
    private static final int ONE_MINUTE = 1000 * 60;

    /**
     * Each provider is requested only when its own permission is granted; with neither granted no
     * fixes arrive, but the receiver is still registered and the service keeps running.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(MainActivity.onDestroyAction);
		registerReceiver(mUpdateReceiver, filter);
		mCurrentLocationData = DependencyFactory.getCurrentLocation();
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		// at first time: GPS
		if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, LOCATION_UPDATE_TIME_MS, 0,
					locationListenerGps);
		}

		if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_TIME_MS, 0,
					locationListenerNetwork);
		}
		mLocationChangeEvent = DependencyFactory.getLocationChangeEvent();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The first fix is taken as is, because the stored location is still null; later fixes replace
	 * it only when isBetterLocation accepts them.
	 */
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {

			boolean betterLocation = true;

			if (mCurrentLocationData.location != null) {
				betterLocation = isBetterLocation(location, mCurrentLocationData.location);
			}
			if (betterLocation) {
				mCurrentLocationData.location = location;
				mLocationChangeEvent.sendLocation(mCurrentLocationData.location);
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

    /**
     * Writes to the same stored location as the GPS listener, so a network fix can replace a GPS
     * fix and the other way round.
     */
    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {

            boolean betterLocation = true;
            if (mCurrentLocationData.location != null) {
                betterLocation = isBetterLocation(location, mCurrentLocationData.location);
            }
            if (betterLocation) {
                mCurrentLocationData.location = location;
                mLocationChangeEvent.sendLocation(mCurrentLocationData.location);
            }

        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };


    private LocationManager locationManager;

	/**
	 * Lets MainActivity end this service by broadcasting its destroy action; any other action is
	 * ignored.
	 */
	private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (MainActivity.onDestroyAction.equals(action)) {
				stopService();
			}
		}
	};

	/**
	 * Accuracy is a radius in metres, so lower is better. Example: a fix 30 s newer at 25 m
	 * against a stored 10 m fix gives accuracyDelta 15, so it is neither more accurate nor at
	 * least as accurate; it is accepted only if it comes from the same provider, since 15 is not
	 * above 200. The cast to int truncates, so a difference of 0.7 m counts as equal accuracy.
	 */
	protected boolean isBetterLocation(Location location,
									   Location currentBestLocation) {
		if (currentBestLocation == null) {
			return true;
		}

		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > ONE_MINUTE * 2;
		boolean isSignificantlyOlder = timeDelta < -ONE_MINUTE * 2;
		boolean isNewer = timeDelta > 0;
		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isMuchLessAccurate = accuracyDelta > 200;
		boolean isFromSameProvider = isSameProvider(location.getProvider(),
				currentBestLocation.getProvider());
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isMuchLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}

	/**
	 * Two null providers count as the same; one null and one non-null do not.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	@Override
	@Nullable
	public IBinder onBind(Intent intent)
	{
		// Returning null means clients cannot bind; the service is driven through start intents.
		return null;
	}

	/**
	 * stopSelf leads to onDestroy, which unregisters a second time. That second call throws
	 * IllegalArgumentException, which is caught in both places. onDestroy also removes both
	 * location listeners.
	 */
	void stopService() {
		try {
			unregisterReceiver(mUpdateReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		stopSelf();
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(locationListenerGps);
		locationManager.removeUpdates(locationListenerNetwork);
		try {
			unregisterReceiver(mUpdateReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Builds an explicit intent that names this service class, for passing to startService.
	 */
	public static Intent newIntent(Context packageContext) {
		return new Intent(packageContext, LocationService.class);
	}
}

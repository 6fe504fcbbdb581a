/*
 * Fetches one location fix and hands it to a LocationResult callback. getLocation registers a
 * listener on each enabled provider whose permission is granted, asks for the permission where it
 * is missing, and schedules a fallback task after MILIS ms. The first listener fix cancels the
 * timer and unregisters both listeners. If the timer fires first, GetLastLocation removes the
 * listeners and reports the newer last-known fix, or null. The provider flags, the LocationManager
 * and the callback are fields shared by getLocation, both listeners and the fallback task.
 */
package com.calrivik.tejoplus;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

public class MyLocation {
	private final static String TAG = TejoPlusApplication.class.getSimpleName() + "/" + MyLocation.class.getSimpleName();
	/**
	 * Delay in ms before the fallback runs; with 5000 a listener fix has five seconds to arrive
	 * first.
	 */
	private static int MILIS = 5000;
	
	/**
	 * Id to identify a fine location permission request.
	 */
	public static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
	/**
	 * Request codes passed to requestPermissions; the activity gets them back in its permission
	 * result to tell which request was answered.
	 */
	public static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 2;
	
	Timer timer; 
	LocationManager lm; 
	LocationResult locationResult; 
	/**
	 * Kept as fields so the fallback task queries only the providers found enabled by the latest
	 * getLocation call.
	 */
	boolean gps_enabled = false;
	boolean network_enabled = false;

	/**
	 * Returns false, and never calls result, when neither provider is enabled; otherwise it
	 * returns true and result.gotLocation is later called from a listener or from the fallback,
	 * possibly with null.
	 */
	public boolean getLocation(Context context, Activity activity, LocationResult result) { 
		// save original location result
		locationResult = result; 

		if (lm == null) {
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); 
		}

		// exceptions will be thrown if provider is not permitted
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} 
		catch (Exception ex) {
			MyLog.send(TAG, "Exception when checking for GPS provider enabled"); 
		}

		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			MyLog.send(TAG, "Exception when checking for NETWORK provider enabled");
		}


		// don't start listeners if no providers
		if (!gps_enabled && !network_enabled) {
			MyLog.send(TAG, "no provider enabled");
			return false;
		} 
		
		if (gps_enabled) {
			MyLog.send(TAG, "gps provider is enabled");
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				MyLog.send(TAG, "Access fine location: granted");
				
				// minTime 0 and minDistance 0 ask for updates as often as the provider gives them;
				// only the first fix is used because the listener then unregisters.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
			} else {
				MyLog.send(TAG, "Access fine location: denied");
				// No listener is registered for this provider on this call, because the request
				// only prompts the user; this provider adds nothing until getLocation runs again.
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
			}
		}

		if (network_enabled) {
			MyLog.send(TAG, "network provider is enabled");
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
			        == PackageManager.PERMISSION_GRANTED) {
				MyLog.send(TAG, "Access coarse location: granted");
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
			} else {
				MyLog.send(TAG, "Access coarse location: denied");
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
				        MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
			}
		}
		
		
		// The timer starts even when no listener was registered, so the callback is still reached.
		// A fallback still pending from an earlier call is cancelled first.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new GetLastLocation(), MILIS);
		
		return true;
	}

	/**
	 * The first fix from either provider cancels the fallback timer, passes the fix to the caller
	 * and stops updates on both providers.
	 */
	LocationListener locationListenerGps = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			MyLog.send(TAG, "got gps location");
			timer.cancel();
			locationResult.gotLocation(location);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerNetwork);
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	LocationListener locationListenerNetwork = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			MyLog.send(TAG, "got network location");
			timer.cancel();
			locationResult.gotLocation(location);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerGps);
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	/**
	 * java.util.Timer runs this on its own background thread, so this path calls gotLocation off
	 * the thread that registered the listeners.
	 */
	class GetLastLocation extends TimerTask {
		@Override
		public void run() {
			MyLog.send(TAG, "timer timed out. getting last location");
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);

			Location net_loc = null, gps_loc = null;

			// A provider whose permission was denied throws, and then gives no fix.
			if (gps_enabled)  { 
				try {
					gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				} catch (SecurityException ex) {
					MyLog.send(TAG, "No permission for the last GPS location");
				}
			}

			if (network_enabled) { 
				try {
					net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				} catch (SecurityException ex) {
					MyLog.send(TAG, "No permission for the last NETWORK location");
				}
			}

			// if there are both values use the latest one
			if (gps_loc != null && net_loc != null) { 
				// The newer fix by timestamp wins, and equal times pick the network fix; for
				// example GPS at 1000 and network at 2000 gives the network fix.
				if (gps_loc.getTime() > net_loc.getTime()) {
					locationResult.gotLocation(gps_loc);
				} else {
					locationResult.gotLocation(net_loc);
				}

				return;
			}


			if (gps_loc != null)  { 
				locationResult.gotLocation(gps_loc); 
				return; 
			}

			if (net_loc != null) { 
				locationResult.gotLocation(net_loc);
				return; 
			}

			// null tells the caller that neither provider had any known location.
			locationResult.gotLocation(null); 
		}
	}


	/**
	 * Callers subclass this to receive the result, and must handle a null location.
	 */
	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
}

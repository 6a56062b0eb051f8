/*
 * Wraps the fused location provider: the constructor fixes a high-accuracy LocationRequest,
 * checkLocationSettings2 asks the settings client whether the device can serve it, and only on
 * success are updates started on the main looper for the given callback. When the settings need a
 * user decision, a resolution dialog is started from the context, which must then be an Activity;
 * when they cannot be met, the callback gets null. stopLocationUpdates removes that same callback,
 * so updates are stopped through the same manager instance.
 */
package net.zaldavik.android.protocol;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import net.zaldavik.android.R;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.LogWriter;

public class FusedLocationManager {

	/**
	 * A callback that takes each fix as onLocationChanged(context, location), the context being
	 * the application's. onSuccess and onSuccessWithoutDialog are hooks for "location settings are
	 * met"; this manager does not call them, because checkLocationSettings2 starts the updates
	 * itself once the settings are met.
	 */
	public static class FusedLocationListener extends LocationCallback {

		@Override
		public void onLocationResult(LocationResult result) {
			// checkLocationSettings2 passes null when the settings cannot be met.
			if (result != null && result.getLastLocation() != null) {
				onLocationChanged(FamilyContant.appContext, result.getLastLocation());
			}
		}

		public void onLocationChanged(Context context, Location location) {
		}

		public void onSuccess(GoogleApiClient googleApiClient, Object result) {
		}

		public void onSuccessWithoutDialog(GoogleApiClient googleApiClient, Object result) {
		}
	}

	/**
	 * Built once; the settings check and the update request both use it, so the settings checked
	 * are those the updates need.
	 */
	public final LocationRequest locationRequest;
	public final LocationCallback callback;
	/**
	 * Used for the toast, the provider client and the resolution dialog; the settings client uses
	 * the application context instead.
	 */
	public final Context context;

	public FusedLocationManager(Context context, long updateInterval, LocationCallback callback) {
		this.context = context;

		this.callback = callback;
		
		// updateInterval sets the usual rate, 1000 ms from the check-in receiver, and updates
		// never come faster than 1000 ms; waiting for an accurate location may briefly delay the
		// first fix in favour of a precise one.
		locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, updateInterval)
				.setWaitForAccurateLocation(true)
				.setMinUpdateIntervalMillis(1000)
				.build();
	}

	public final void checkLocationSettings2() {
		SettingsClient client = LocationServices.getSettingsClient(FamilyContant.appContext);
		// setAlwaysShow(true) marks location as required, which changes how the resolution dialog
		// is presented.
		LocationSettingsRequest request = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true).build();
		Task<LocationSettingsResponse> task = client.checkLocationSettings(request);
		task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
			@Override
			public final void onComplete(Task<LocationSettingsResponse> task) {
				try {
					// getResult rethrows a settings failure as ApiException, which moves control
					// to the catch branch below.
					final LocationSettingsResponse result = (LocationSettingsResponse) task.getResult(ApiException.class);
					if (LogWriter.isLoggable(Log.DEBUG)) {
						LogWriter.log(Log.DEBUG,"FusedLocationManager : All location settings are satisfied.");
					}
					startLocationUpdates();
				} catch (ApiException e) {
					switch (e.getStatusCode()) {
						case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
							try {
								if (LogWriter.isLoggable(Log.DEBUG)) {
									LogWriter.log(Log.DEBUG,"FusedLocationManager : Location settings are not satisfied. Show the user a dialog to upgrade location settings");
								}
								ResolvableApiException resolvable = (ResolvableApiException) e;
								// The cast needs context to be an Activity; the dialog's outcome
								// goes to that activity with request code 32, and updates are not
								// started on this path.
								resolvable.startResolutionForResult((Activity) context, 32);
							} catch (IntentSender.SendIntentException ise) {
								LogWriter.logException(ise);
							} catch (ClassCastException cce) {
								// A non-Activity context, such as a broadcast receiver's, cannot
								// show the dialog, so the callback gets null just as when the
								// settings cannot be fixed.
								LogWriter.logException(cce);
								callback.onLocationResult(null);
							}
							break;
						case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
							if (LogWriter.isLoggable(Log.DEBUG)) {
								LogWriter.log(Log.DEBUG,"FusedLocationManager : Location settings are inadequate, and cannot be fixed here. Dialog not created.");
							}
							callback.onLocationResult(null);
							break;
					}
				}
			}
		});
	}

	public final void startLocationUpdates() {
		if (LogWriter.isLoggable(Log.INFO)) {
			LogWriter.log(Log.DEBUG,"FusedLocationManager : startLocationUpdates");
		}
		Toast.makeText(context, R.string.msg_default_checkin, Toast.LENGTH_LONG).show();
		FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
		// Fixes are delivered on the main looper, so the callback runs on the UI thread.
		mFusedLocationClient.requestLocationUpdates(locationRequest, callback, Looper.getMainLooper());
	}

	public final void stopLocationUpdates() {
		if (LogWriter.isLoggable(Log.INFO)) {
			LogWriter.log(Log.DEBUG,"FusedLocationManager : stopLocationUpdates");
		}
		// Removal matches by callback, so it stops only updates that were started with this
		// manager's callback.
		LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(callback);
	}

}

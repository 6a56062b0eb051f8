/*
 * Handles taps on notification actions: an optional FAMILY_ID extra first switches the active
 * family, and the check-in action then either opens CheckInActivity, when there is no location
 * permission or no fix, or requests a high-accuracy fix. When an accurate enough fix arrives, the
 * callback reverse-geocodes it if online, stores a check-in message locally, uploads a GPS event,
 * posts the message over HTTP on a background task and stops location updates. The context,
 * familyId and locationManager fields are shared between onReceive and that asynchronous callback.
 */
package net.zaldavik.android.msg.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.zaldavik.android.CheckInActivity;
import net.zaldavik.android.R;
import net.zaldavik.android.ZaldaVikNotification;
import net.zaldavik.android.com.monitor.core.HTTPTransport;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.protocol.GPSEvent;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.protocol.CheckinRequest;
import net.zaldavik.android.protocol.FusedLocationManager;
import net.zaldavik.android.util.Connectivity;
import net.zaldavik.android.util.PermissionManager;

public class NotificationActionReceiver extends BroadcastReceiver {

	/**
	 * Kept so the location callback, which runs after onReceive returns, can still start
	 * activities and send broadcasts.
	 */
	public Context context;
	/**
	 * Created on the first permitted check-in and reused while this receiver instance lives; its
	 * callback stops the updates itself after one accepted fix.
	 */
	public FusedLocationManager locationManager = null;
	/**
	 * Stays null when the intent has no FAMILY_ID, and the stored message then falls back to the
	 * configured family id.
	 */
	public String familyId = null;

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		this.context = context;
		BaseBundle bundle = intent.getExtras();
		if (bundle != null && bundle.containsKey("FAMILY_ID"))
		{
			familyId = bundle.getString("FAMILY_ID");
			// An empty id is still kept in familyId but does not switch the active family.
			if(!TextUtils.isEmpty(familyId))
			{
				 String tag = FamilyContant.tag;
				 DatabaseInterface.changeActiveFamily(familyId);
			}
		}
		if (LogWriter.isLoggable(Log.DEBUG)) {
			LogWriter.log(Log.DEBUG, "intent.getAction() : " + intent.getAction() + ", familyId : " + familyId);
		}
		if (ZaldaVikNotification.checkinAction.equals(intent.getAction())) {
			boolean hasLocPermission = PermissionManager.hasLocationPermission(this.context);
			if (!hasLocPermission) {
				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG, "FusedLocationManager : initializeFusedLocationManager not permitted");
				}
				// Without location permission the user is sent to CheckInActivity instead, and the
				// notification for this family, looked up in messageCounts, is cancelled.
				this.context.startActivity(new Intent(this.context, CheckInActivity.class).putExtra("FAMILY_ID", this.familyId).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
				if(ZaldaVikNotification.messageCounts.containsKey(familyId)) ZaldaVikNotification.notificationManager.cancel(ZaldaVikNotification.messageCounts.get(familyId));
			} else {
				if (LogWriter.isLoggable(Log.DEBUG)) LogWriter.log(Log.DEBUG, "FusedLocationManager : initializeFusedLocationManager is permitted");
				if (locationManager == null) {
					locationManager = new FusedLocationManager(this.context, 1000, new LocationCallback() {
						@Override
						public final void onLocationResult(LocationResult locationResult) {
							super.onLocationResult(locationResult);
							Location location = locationResult.getLastLocation();
							if (LogWriter.isLoggable(Log.INFO)) LogWriter.log(Log.DEBUG, "FusedLocationManager : Location updated : " + location);
							// With no fix, the check-in falls back to CheckInActivity, the
							// family's notification is cancelled and the system-dialogs broadcast
							// closes the notification shade.
							if (location == null) {
								try {
									NotificationActionReceiver.this.context.startActivity(new Intent(NotificationActionReceiver.this.context, CheckInActivity.class).putExtra("FAMILY_ID", familyId).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
									if(ZaldaVikNotification.messageCounts.containsKey(familyId)) ZaldaVikNotification.notificationManager.cancel(ZaldaVikNotification.messageCounts.get(familyId));
									Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
									NotificationActionReceiver.this.context.sendBroadcast(closeIntent);
								} catch (Exception e) {
									LogWriter.logException(e);
								}
							} else if (location.getAccuracy() <= 50) {
								// Reached only for fixes with accuracy of 50 m or less; for
								// example 35.0 gets here, while 80.0 is ignored and updates go on
								// to the next fix.
								StringBuilder sb = new StringBuilder();
								if (LogWriter.isLoggable(Log.DEBUG)) LogWriter.log(Log.DEBUG, "Connectivity.isConnected ? : " + Connectivity.isConnected(FamilyContant.appContext));
								String addressText = null;
								// addressText stays null when offline or when geocoding throws an
								// IOException; an empty result list gives the localized
								// address-not-found text instead.
								if (Connectivity.isConnected(FamilyContant.appContext)) {
									List<Address> addresses = null;
									Geocoder geocoder = new Geocoder(FamilyContant.appContext, Locale.getDefault());
									try {
										addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
									}
									catch (IOException localIOException) {}
									if (addresses != null) {
										if (addresses.size() > 0) {
											Address address = (Address) addresses.get(0);
											String addressLine1 = address.getAddressLine(0);
											String addressLine2 = address.getAddressLine(1);
											String addressLine3 = address.getAddressLine(2);
											// Up to three address lines are joined, each after the
											// first on a new line; for lines "A" and "B" the
											// result is "A,\nB,".
											if (addressLine1 != null) {
												sb.append(addressLine1);
												sb.append(",");
											}
											if (addressLine2 != null) {
												sb.append("\n");
												sb.append(addressLine2);
												sb.append(",");
											}
											if (addressLine3 != null) {
												sb.append("\n");
												sb.append(addressLine3);
											}
											addressText = sb.toString();
										} else {
											addressText = FamilyContant.appContext.getResources().getString(R.string.msg_address_not_found);
										}
									}
								}
								CheckinRequest request = new CheckinRequest();
								request.latitude = String.valueOf(location.getLatitude());
								request.longitude = String.valueOf(location.getLongitude());
								request.accuracy = String.valueOf(location.getAccuracy());
								request.address = addressText;
								// msg is the JSON sent to the server, while text is the readable
								// form with coordinates, a map link and the address.
								String msg = request.toJson();
								String text = "CheckIn message : \nLatitude : "
										+ location.getLatitude() + "\nLongitude : "
										+ location.getLongitude() + "\nAccuracy : "
										+ location.getAccuracy() + "\nhttp://maps.google.com/?q="
										+ location.getLatitude() + "," + location.getLongitude()
										+ "\nAddress : " + addressText;
								if (LogWriter.isLoggable(Log.DEBUG)) LogWriter.log(Log.INFO, "Check in message : " + msg);
								long now = System.currentTimeMillis();
								SMSData smsData = new SMSData(now, msg, 1);
								smsData.status = 3;
								// The configured family id is used only when no FAMILY_ID extra
								// was received.
								smsData.contact = familyId == null ? Config.getString2("familyid") : familyId;
								smsData.type = 3;
								smsData.attachment = "checkin";
								smsData.text = text;
								String tag = FamilyContant.tag;
								// The record is stored with the readable text, and its text is
								// then swapped to the JSON payload before SendMsg posts it, so the
								// database and the server get different bodies.
								smsData.messageId = SmsBroadcastReceiver.addMessageInDatabase(smsData);
								smsData.text = msg;
								// The same fix is also uploaded as a GPS event carrying battery
								// level and charging state.
								GPSEvent event = new GPSEvent();
								event.range = location.getAccuracy();
								event.latitude = location.getLatitude();
								event.longitude = location.getLongitude();
								event.timestamp = System.currentTimeMillis();
								event.speed = location.getSpeed();
								event.battery = Helper.getBatteryLevel(FamilyContant.appContext);
								event.charging = Helper.isCharging(FamilyContant.appContext);
								Helper.uploadEvent(event);
								if(LogWriter.isLoggable(Log.INFO)) LogWriter.log(Log.INFO, "getLocationData : " + event.toString());
								new SendMsg(smsData).execute();
								locationManager.stopLocationUpdates();
							}
						}
					});
				}
				// Checks the device's location settings first; only when they are met does
				// FusedLocationManager start the updates that reach the callback above.
				locationManager.checkLocationSettings2();
			}
		}
	}

	/**
	 * Posts one stored check-in message over HTTP off the main thread and reports the outcome on
	 * the main thread.
	 */
	public class SendMsg extends AsyncTask {

		public SMSData smsData = null;

		public SendMsg(SMSData smsData) {
			this.smsData = smsData;
		}

		@Override
		public final Object doInBackground(Object[] param) {
			HTTPTransport transport = new HTTPTransport(FamilyContant.appContext);
			boolean success = transport.sendSmsData(this.smsData);
			return Boolean.valueOf(success);
		}

		@Override
		public final void onPostExecute(Object result) {
			super.onPostExecute(result);
			// On failure nothing is shown; on success a toast appears and the notification
			// registered under the message's configKey, if any, is cancelled.
			if ((Boolean) result) {
				Toast.makeText(FamilyContant.appContext, R.string.msg_location_checkin_sent_successfuly, Toast.LENGTH_LONG).show();
				if (ZaldaVikNotification.messageCounts.containsKey(smsData.configKey))
					ZaldaVikNotification.notificationManager.cancel(ZaldaVikNotification.messageCounts.get(smsData.configKey));
			}
		}
	}

}

/*
 * Keeps the device's family data in step with a server by posting a register request from time to
 * time and applying what comes back. A sync starts from start2, from the timer whose id is kept in
 * lastTimerId, or from networkHandler when connectivity returns. Each of these runs
 * registerWithServer on a new thread, and the class-level lock there lets only one run at a time.
 * A changed response is parsed into the static registerResponse, saved in Config and applied by
 * updateFamilies. That method writes FAMILY rows, refetches members, places and settings whose
 * response ids moved, and removes families the server no longer lists. Every run that passes
 * authentication ends by rescheduling the sync timer and possibly starting a location sync.
 */
package net.zaldavik.android.core;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zaldavik.android.FamilyViewActivity;
import net.zaldavik.android.R;
import net.zaldavik.android.ZaldaVikNotification;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.core.TiTask;
import net.zaldavik.android.monitor.core.listener.NetworkConnectivityListener;
import net.zaldavik.android.monitor.protocol.SystemEventLogEvent;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.protocol.BaseRequest;
import net.zaldavik.android.protocol.FamilyData;
import net.zaldavik.android.protocol.GetDataRequest;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.protocol.RegisterResponseNew;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class ZaldaVikRegistrar extends TiTask {

	/**
	 * Parsed register response shared by every instance. The constructor seeds it from the copy
	 * saved in Config, and registerWithServer replaces its contents with each successful response
	 * before updateFamilies reads its families list.
	 */
	public static RegisterResponseNew registerResponse = null;
	public final DatabaseInterface database = DatabaseInterface.getInstance();
	public long settingsId;
	/**
	 * Id of the only sync timer that onTimerFired acts on. It is -1 until the first reschedule,
	 * and the > 0 check before cancelling skips that initial value.
	 */
	public static long lastTimerId = -1;
	/**
	 * Start time in milliseconds of the latest register attempt. It is set before the request is
	 * sent, so a failed attempt still counts for the throttle in networkHandler.
	 */
	public static long lastSentTime = 0;
	/**
	 * Starts true. updateFamilies sets it false when any family reports adsVisible "1", and the
	 * value is then written to the disableadsfp setting. Nothing in this class sets it back to
	 * true.
	 */
	public static boolean adsEnabled = true;
	/**
	 * Cleared by updateFamilies when any family's payment type is not 2 or cannot be parsed.
	 * registerWithServer reads it to decide whether to upload stored purchase details.
	 */
	public static boolean isPaymentTypeTwo = true;
	/**
	 * Receives messages from the connectivity listener it is registered with in start2, and acts
	 * only when the listener's state is CONNECTED.
	 */
	public final Handler networkHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			if (CallService.connectivityListener.state == NetworkConnectivityListener.State.CONNECTED) {

				if (LogWriter.isLoggable(Log.INFO)) {
					LogWriter.log(Log.INFO
							, "catch network connect: Diff lastSent before:" + (lastSentTime - System.currentTimeMillis()));
				}
				
				boolean bSend = false;
				
				// Throttle: a sync is sent only when the sync interval, less 500 ms of slack, has
				// passed since lastSentTime. With a syncinterval of 300 seconds the gate is
				// lastSentTime + 299500 ms. A reconnect 200 seconds after the last send therefore
				// does nothing, and the regular timer handles the next sync.
				if ((lastSentTime + 
						(DatabaseInterface.getMinimumInterval("syncinterval") * 1000) - 500) < System.currentTimeMillis() ) {
					bSend = true;
				}				
				if (bSend) {
					startRegisterThread();
				}
			}			
		}
	};
	
	public ZaldaVikRegistrar() {
		super();
		
		// Only the first instance in the process restores the saved response, so a sync that finds
		// no change still has the last stored state to compare against.
		if(registerResponse == null) {
			registerResponse = new RegisterResponseNew();
			
			registerResponse.parse(Config.getString2("registerResponseFP"));
			
		}
	}
	
	@Override
	public final void start2() {
		startRegisterThread();
		
		// Adds networkHandler as a key in the listener's handler map, so a reconnect can trigger a
		// throttled sync.
		CallService.connectivityListener.handlers.put(networkHandler, 1);
	}
	
	@Override
	public final void onTimerFired(final int timerId) {
		
		if (LogWriter.isLoggable(Log.INFO)) {
			LogWriter.log(Log.INFO, "ZaldaVikRegister: onTimerFired: " + timerId);
		}
		
		// Timers other than the latest one scheduled by registerWithServer are ignored, so a
		// cancelled or superseded timer cannot start an extra sync.
		if (timerId == lastTimerId) {
			
			startRegisterThread();
			
		} else {
			
			if (LogWriter.isLoggable(Log.WARN)) {
				LogWriter.log(Log.WARN, "unknown timer fired... Ignoreit: lastTimeId:[" + lastTimerId + "]");
			}
		}
	}
	
	/**
	 * Applies registerResponse.families to the local store. For each family it upserts the FAMILY
	 * row, copies the active family's fields into Config, compares the stored members, places and
	 * settings response ids with the new ones, and logs a near-expiry notice. After the loop it
	 * refetches changed members and places in batches and removes families the server no longer
	 * lists. Any exception stops the rest of the pass and is only logged.
	 */
	public final void updateFamilies() {

		try {
			ArrayList<RegisterResponseNew.updateID> updateIds = registerResponse.families;

			ArrayList<FamilyData> updatedPlaceFamilies = new ArrayList<FamilyData>();

			ArrayList<FamilyData> updatedMemberFamilies = new ArrayList<FamilyData>();

			ArrayList<String> newTotalfamilyIds = new ArrayList<String>();

			for(int i = 0; i < updateIds.size(); i++) {

				String familyID = updateIds.get(i).familyId;
				newTotalfamilyIds.add(familyID);

				String familyName = updateIds.get(i).familyName;
				String familyICode = updateIds.get(i).invitationCode;
				String familyEmail = updateIds.get(i).familyEmail;
				String paymentType = updateIds.get(i).paymentType;
				String maxMember = updateIds.get(i).maxMember;
				String adsVisible = updateIds.get(i).adsVisible;
				String alertHistoryDay = updateIds.get(i).alertHistoryDay;
				String geoPlaceLimit = updateIds.get(i).geoPlaceLimit;
				String expiryTime = updateIds.get(i).expiryTime;
				
				if (LogWriter.isLoggable(Log.INFO)) {
					LogWriter.log(Log.DEBUG, "familyEmail in reg response : " + familyEmail);
					LogWriter.log(Log.DEBUG, "payment details => paymentType : " + paymentType + ", maxMember : " + maxMember + ", adsVisible : " + adsVisible + ", alertHistoryDay : " + alertHistoryDay + ", geoPlaceLimit : " + geoPlaceLimit + ", expiry : " + expiryTime);
				}
				
				// insert family row into family table

				// check if family already exists
				
				ContentValues values = new ContentValues();
				// Updates the existing row keyed by family id, or inserts a new one that also
				// carries _familyid. insertOrThrow raises on failure, and the outer catch then
				// abandons the remaining families.
				if(DatabaseInterface.hasFamily(familyID)) {

					values.put("_familyname", familyName);
					values.put("_familyemail", familyEmail);
					values.put("_familyicode", familyICode);
					values.put("_paymenttype", paymentType);
					values.put("_maxmember", maxMember);
					values.put("_adsvisible", adsVisible);
					values.put("_alerthistoryday", alertHistoryDay);
					values.put("_geoplacelimit", geoPlaceLimit);
					values.put("_expirytime", expiryTime);

					database.updateRows("FAMILY", values, "_familyid=" + sqlLiteral(familyID));
					
				} else {

					values.put("_familyid", familyID);
					values.put("_familyemail", familyEmail);
					values.put("_familyname", familyName);
					values.put("_familyicode", familyICode);
					values.put("_paymenttype", paymentType);
					values.put("_maxmember", maxMember);
					values.put("_adsvisible", adsVisible);
					values.put("_alerthistoryday", alertHistoryDay);
					values.put("_geoplacelimit", geoPlaceLimit);
					values.put("_expirytime", expiryTime);

					database.insertOrThrow("FAMILY", values);
				}
				
				// Only the active family's values are copied into the Config keys.
				if(Config.getFamilyId().equals(familyID)) { // current family case

					Config.setString("familyname", familyName);
					Config.setString("invitationcode", familyICode);
					Config.setString("paymenttypefp", paymentType);
					Config.setString("expiryfp", expiryTime);
					Config.setString("maxmemberfp", maxMember);
					Config.setString("alerthistoryfp", alertHistoryDay);
					Config.setString("geoplacelimitfp", geoPlaceLimit);
				}				
				
				//ads visible
				if(adsVisible.equalsIgnoreCase("1")) {
					adsEnabled = false;
				}
				
				// check for members and places responseId change

				FamilyData familyData = DatabaseInterface.getFamilyData(familyID);

				// Long.valueOf throws on a null or non-numeric stored value, and the outer catch
				// then skips every remaining family.
				long oldMembersResponseId = Long.valueOf(familyData.memberStatus);
				long oldPlacesResponseId = Long.valueOf(familyData.placeStatus);
				long oldSettingsResponseId = Long.valueOf(familyData.alertStatus);

				long newMembersResponseId = Long.parseLong(updateIds.get(i).membersResponseId);
				long newPlacesResponseId = Long.parseLong(updateIds.get(i).placesResponseId);
				// Kept in the instance field because sendGetSettingsRequest2 reads settingsId to
				// record it. The call must therefore happen before the next family overwrites this
				// value.
				settingsId = Long.parseLong(updateIds.get(i).settingsResponseId);

				// notifyEnabled and soundEnabled are reused to carry the new members and places
				// response ids to sendGetMembersRequest2 and sendGetPlacesRequest2. Those methods
				// write the ids to the FAMILY row only after a successful fetch.
				familyData.notifyEnabled = updateIds.get(i).membersResponseId;
				familyData.soundEnabled = updateIds.get(i).placesResponseId;

				if (LogWriter.isLoggable(Log.INFO)) {
					LogWriter.log(Log.DEBUG, "member id ==> old : " + oldMembersResponseId + " and new : " + updateIds.get(i).membersResponseId);
				}
				if (LogWriter.isLoggable(Log.INFO)) {
					LogWriter.log(Log.DEBUG, "place id ==> old : " + oldPlacesResponseId + " and new : " + updateIds.get(i).placesResponseId);
				}
				if (LogWriter.isLoggable(Log.INFO)) {
					LogWriter.log(Log.DEBUG, "setting id ==> old : " + oldSettingsResponseId + " and new : " + updateIds.get(i).settingsResponseId);
				}
				// A differing id queues the family for a batched refetch after the loop. Equal ids
				// mean nothing changed since the last successful fetch.
				if(oldPlacesResponseId != newPlacesResponseId) {
					updatedPlaceFamilies.add(familyData);
				}

				if(oldMembersResponseId != newMembersResponseId) {
					updatedMemberFamilies.add(familyData);
				}

				// Settings are fetched at once for this family, not batched like members and
				// places.
				if(oldSettingsResponseId != settingsId) {
					// call setting request
					sendGetSettingsRequest2(familyID);
				}

				// getting difference of remaining time to check expiry
				
				long expiryMillis;
				// An expiry that cannot be parsed becomes 0. That gives a negative difference, so
				// no expiry notice is built.
				try {
					expiryMillis = Long.parseLong(updateIds.get(i).expiryTime);
				} catch (Exception e) {
					LogWriter.logException(e);
					expiryMillis = 0;
				}
				long expiryDiff = expiryMillis - System.currentTimeMillis();
				
				// The notice window is under three days (3 × 86400000 ms = 259200000 ms). A
				// difference of 90000000 ms gives days 1, so the text says 1 days. A difference of
				// 7200000 ms gives days 0 and hours 2, so it says 2 hours. The text is only
				// logged.
				if(expiryDiff < 259200000 && expiryDiff > 0) {
					
					int days = (int) (expiryDiff / 86400000);
					int hors = (int) (expiryDiff / 3600000);
					int min = (int) (expiryDiff / 60000);
					
					if (LogWriter.isLoggable(Log.DEBUG)) {
						LogWriter.log(Log.DEBUG, "days :: " + days + "\nhors :: " + hors +"\nmin :: "+min);
					}
					String accountExpire = "";
					if(days > 0) {						
						accountExpire = "Your account will expire in " + days + " days.";
					} else if(hors > 0) {
						accountExpire = "Your account will expire in " + hors + " hours.";
					} else if(min > 0) {
						accountExpire = "Your account will expire in " + min + " min.";
					}
					if (LogWriter.isLoggable(Log.ERROR)) {
						LogWriter.log(Log.DEBUG, "Account will Expire in : "+accountExpire);
					}
	            }
				
				// A non-numeric payment type falls back to 1, which is not 2, so it also clears
				// isPaymentTypeTwo.
				int payment_type;
				try {
					payment_type = Integer.parseInt(updateIds.get(i).paymentType);
				} catch (Exception e) {
					LogWriter.logException(e);
					payment_type = 1;
				}
				if(payment_type != 2)
					isPaymentTypeTwo = false;
				
			}

			// Written once after the loop, so the setting reflects all families and not just the
			// last one.
			if (!adsEnabled) {
				Config.setString("disableadsfp", "1");
			} else
				Config.setString("disableadsfp", "0");
			
			//update members
			if(updatedMemberFamilies.size() > 0 ) {
				sendGetMembersRequest2(updatedMemberFamilies);
			}
			
			//update places
			if(updatedPlaceFamilies.size() > 0) {
				sendGetPlacesRequest2(updatedPlaceFamilies);
			}

			// Locally stored family ids, used to find the families the server no longer reports.
			ArrayList<String> oldTotalfamilyIds = DatabaseInterface.getFamilyList(1);
			
			if(LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.log(Log.DEBUG, "new update :: oldTotalfamilyIds : " + oldTotalfamilyIds + ", newTotalfamilyIds"+newTotalfamilyIds );
			}
			
			// Removal runs only when the server lists at least one family and fewer families than
			// are stored. An empty server list therefore never deletes everything, and a change
			// with equal counts is not treated as a removal. Example: stored A, B, C and server A,
			// C gives the extra family B.
			if(newTotalfamilyIds.size() > 0 && newTotalfamilyIds.size() < oldTotalfamilyIds.size()) {

				//to got extra family ides
				ArrayList<String> extrafamilyIds = new ArrayList<String>();

				for(int i = 0; i< oldTotalfamilyIds.size(); i++) {

					String familyId = oldTotalfamilyIds.get(i);
					
					if(LogWriter.isLoggable(Log.DEBUG)) {
						LogWriter.log(Log.DEBUG, "new update :: famyid : " + familyId);
					}

					if(!newTotalfamilyIds.contains(familyId)) {
						
						if(LogWriter.isLoggable(Log.DEBUG)) {
							LogWriter.log(Log.DEBUG, "new update :: extra famyid : " + familyId);
						}
						extrafamilyIds.add(familyId);
					}
				}
				
				if(LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG, "new update :: extrafamilyIds : " + extrafamilyIds.toString() + ", " + extrafamilyIds.size());
				}
				
				// Builds one notification text that names each removed family as 'name' (email).
				// The field lookups must happen before deleteFamily removes the row they read.
				String msg = "Removed from ";
				for ( int i = 0; i < extrafamilyIds.size(); i++) {
					String exFID = extrafamilyIds.get(i);
					String exFEmail = DatabaseInterface.getFamilyField(3, exFID);
					String exFName = DatabaseInterface.getFamilyField(0, exFID);
					
					if(LogWriter.isLoggable(Log.DEBUG)) {
						LogWriter.log(Log.DEBUG, "new update :: exFID : " + exFID + ", exFName : " + exFName + ", exFEmail : " + exFEmail);
					}
					
					msg = msg + "'" + exFName +"' (" + exFEmail + ")";
					// Deletes the family's locations, then its family row, then its SMS rows.
					DatabaseInterface.deleteFamilyLocations(exFID);
					DatabaseInterface.deleteFamily(exFID);
					DatabaseInterface.deleteSmsByFamily(exFID);
					
					// Notifications are cancelled only when the family has an entry in all six
					// maps. If any map lacks it, none of that family's notifications are cancelled
					// here.
					if (ZaldaVikNotification.geofenceCounts.containsKey(exFID) 
							&& ZaldaVikNotification.checkinCounts.containsKey(exFID)
							&& ZaldaVikNotification.notificationCache.containsKey(exFID)
							&& ZaldaVikNotification.notificationIds.containsKey(exFID)
							&& ZaldaVikNotification.speedCounts.containsKey(exFID)
							&& ZaldaVikNotification.messageCounts.containsKey(exFID)) {
						
						SmsBroadcastReceiver.cancelNotification(exFID, FamilyContant.appContext, false
								, (Integer) ZaldaVikNotification.geofenceCounts.get(exFID));
						SmsBroadcastReceiver.cancelNotification(exFID, FamilyContant.appContext, false
								, (Integer) ZaldaVikNotification.checkinCounts.get(exFID));
						SmsBroadcastReceiver.cancelNotification(exFID, FamilyContant.appContext, false
								, (Integer) ZaldaVikNotification.notificationCache.get(exFID));
						SmsBroadcastReceiver.cancelNotification(exFID, FamilyContant.appContext, false
								, (Integer) ZaldaVikNotification.notificationIds.get(exFID));
						SmsBroadcastReceiver.cancelNotification(exFID, FamilyContant.appContext, false
								, (Integer) ZaldaVikNotification.speedCounts.get(exFID));
						SmsBroadcastReceiver.cancelNotification(exFID, FamilyContant.appContext, false
								, (Integer) ZaldaVikNotification.messageCounts.get(exFID));							
					}

				}
				
				ZaldaVikNotification.showRemoveFromFamilyNotification(extrafamilyIds.size(), msg);
				
				// The first family in server order becomes active. This covers the case where the
				// removed family was the active one, and the switch happens even when it was not.
				String nfamilyid = newTotalfamilyIds.get(0);
				if(LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG, "new update :: nfamilyid switch : " + nfamilyid);
				}
				
				DatabaseInterface.changeActiveFamily(nfamilyid);
			}
		} catch (Exception e) {
			LogWriter.logException(e);
		}
	}
	
	/**
	 * Send request to register client with server
	 */
	public final void startRegisterThread() {
		
		// Each call starts a fresh thread. Overlapping runs wait on the class lock in
		// registerWithServer.
		new Thread() {
			
			public void run() {		
				super.run();
				
				// lockCpu is paired with unlockCpu in finally, so the lock is released even when
				// registration throws.
				Helper.lockCpu();
				
				try {					
					int ret = registerWithServer();
					
					// Non-200 results, including -1 from a caught exception, are only logged. The
					// timer rescheduled inside registerWithServer provides the retry, except when
					// authentication fails.
					if(ret != HttpURLConnection.HTTP_OK) {
						if (LogWriter.isLoggable(Log.ERROR)) {
							LogWriter.log(Log.WARN, "sendRequest : error response");
						}
					}
				} catch (Exception e) {
					LogWriter.logException(e);
				} finally {
					
					Helper.unlockCpu();
				}
			}
		}.start();
		
	}

	/**
	 * Fetches current members for the given families in one request. On HTTP 200 it records each
	 * family's new members response id and prunes that family's SMS history. If the fetch fails
	 * nothing is written, so the old id stays and the next sync sees the change again.
	 */
	public final void sendGetMembersRequest2 (ArrayList<FamilyData> familyDataList) {

		if (LogWriter.isLoggable(Log.INFO)) {
			LogWriter.log(Log.DEBUG, "sendGetMembersRequest()");
		}
		
		ArrayList<String> familyIds = new ArrayList<String>();
		
		for(int i = 0; i< familyDataList.size(); i++) {
			// Each entry's familyName is used as the family id, both in this request and in the
			// row updates below.
			familyIds.add(familyDataList.get(i).familyName);
		}
		GetFamilyMembers request = new GetFamilyMembers();
		int resultMember = request.requestMembers(familyIds);
		
		if (LogWriter.isLoggable(Log.INFO)) {
			LogWriter.log(Log.DEBUG, "resultMember reg : "+resultMember );
		}
		
		if (resultMember == HttpURLConnection.HTTP_OK) {
			ContentValues values = new ContentValues();
			for(int i = 0; i < familyDataList.size(); i++) {
				FamilyData familyData = familyDataList.get(i);
				values.put("_membersresponseid", familyData.notifyEnabled);
				database.updateRows("FAMILY", values, "_familyid=" + sqlLiteral(familyData.familyName));
				
				//delete sms history of removed members
				String outsideClause = "";
				// The clause keeps rows whose number is the family id, 'TiQuery' or a current
				// member uuid, and deletes the rest. Example: family F1 with members u1 and u2
				// gives _number!='F1' and _number!='TiQuery' and _number!='u1' and _number!='u2'
				// and _familyid='F1'.
				outsideClause = "_number!=" + sqlLiteral(familyData.familyName) + " and _number!='TiQuery'";
				ArrayList<String> memberIds = request.getMemberUuids(familyData.familyName);
				for (int j = 0; j < memberIds.size(); j++) {
					outsideClause = outsideClause +" and _number!=" + sqlLiteral(memberIds.get(j)) + " ";
				}
				
				int deleteCount = DatabaseInterface.deleteRows("SMSHISTORY", null, outsideClause + " and _familyid=" + sqlLiteral(familyData.familyName));
				
				if(LogWriter.isLoggable(Log.INFO)) {
					LogWriter.log(Log.DEBUG,"Deleted members sms history deletecount : " + deleteCount);
				}
				
				
			}
		}
	}
	
	/**
	 * Same pattern as sendGetMembersRequest2 for places. One batched request is sent, and only on
	 * HTTP 200 is each family's new places id, carried in soundEnabled, stored as
	 * _placesresponseid.
	 */
	public final void sendGetPlacesRequest2 (ArrayList<FamilyData> familyDataList) {
		
		if (LogWriter.isLoggable(Log.INFO)) {
			LogWriter.log(Log.DEBUG, "sendGetPlacesRequest()");
		}

		ArrayList<String> familyIds = new ArrayList<String>();
		
		for(int i = 0; i< familyDataList.size(); i++) {
			familyIds.add(familyDataList.get(i).familyName);
		}

		GetPlaces request = new GetPlaces();
		int resultPlace = request.sendPlacesRequest(familyIds);
		
		if (LogWriter.isLoggable(Log.INFO)) {
			LogWriter.log(Log.DEBUG, "resultPlace reg : "+resultPlace);
		}
		
		if (resultPlace == HttpURLConnection.HTTP_OK) {
			ContentValues values = new ContentValues();
			for(int i = 0; i < familyDataList.size(); i++) {
				FamilyData familyData = familyDataList.get(i);
				values.put("_placesresponseid", familyData.soundEnabled);
				database.updateRows("FAMILY", values, "_familyid=" + sqlLiteral(familyData.familyName));
			}
		}
	}

	/**
	 * Turns a value into an SQL string literal with DatabaseUtils.sqlEscapeString, which quotes it
	 * and doubles any single quote inside, so O'Neil becomes 'O''Neil'. A null becomes the NULL
	 * keyword, and a comparison such as _familyid=NULL matches no rows in SQL.
	 */
	private static String sqlLiteral(String value) {
		return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
	}
	
	/**
	 * Fetches one family's settings. On HTTP 200 it stores the instance field settingsId, set by
	 * updateFamilies just before this call, as that family's settings response id.
	 */
	public final void sendGetSettingsRequest2(String familyId) {
		
		if (LogWriter.isLoggable(Log.INFO)) {
			LogWriter.log(Log.DEBUG, "sendGetSettingsRequest()");
		}
		
		MemberSetting request = new MemberSetting(2, Config.getString2("uuidFP"));
		int resultSettings = request.sendSettingsRequest(familyId);
		
		if (resultSettings == HttpURLConnection.HTTP_OK) {
			ContentValues values = new ContentValues();
			values.put("_settingsresponseid", settingsId);
			database.updateRows("FAMILY", values, 
					"_familyid=" + sqlLiteral(familyId));
		}
	}

	/**
	 * Request data from the server
	 */
	public final int registerWithServer() {
		// The class-level lock makes sync runs from every instance take turns, since this method
		// reads and writes static state such as registerResponse and lastTimerId.
		synchronized ( ZaldaVikRegistrar.class ) {

			int result = 0;
			// Authenticates first when needed. On failure it returns that status at once, before
			// the timer rescheduling at the end, so no new sync timer is started on that path.
			if (!Authorize.isAuthenticated()) {
				// authenticate client with the server
				Authorize init = new Authorize();
				result = init.authenticate();
				if (result != HttpURLConnection.HTTP_OK) {

					if (LogWriter.isLoggable(Log.ERROR)) {
						LogWriter.logError("this cilent is not authenitcated...can not send Request");
					}
					
					return result;
				}
			}
		try {
			lastSentTime = System.currentTimeMillis();

			GetDataRequest request = new GetDataRequest();
			
			request.setAuthId(Config.getString2("authid"));

			// Sends the response id from the last applied response, or "0" when none has been
			// stored.
			String last_registerid_tmp = Config.getString2("lastRegisterIdFP");
			if (TextUtils.isEmpty(last_registerid_tmp)) {
				last_registerid_tmp = "0";
			}
			request.setResponseId(last_registerid_tmp);

			String data = null;

			HttpResponse response = null;
			HttpPost httpPost = null;
			String httpResponse = "";
			int httpResponseCode = 0;

			String uriRegister = "https://ur.example/api/register/new";
			if (LogWriter.isLoggable(Log.INFO)) {
				LogWriter.logDebug("Register url : " + uriRegister);
			}

			// Create the json body for the register request
			data = request.toJson();

			if (LogWriter.isLoggable(Log.INFO)) {
				LogWriter.logDebug("Register content length : " + data.length());
			}

			DefaultHttpClient httpclient = (DefaultHttpClient) Helper.createHttpClient();

			httpPost = Helper.createJsonPost(uriRegister, data);

			// Making HTTP Request
			response = httpclient.execute(httpPost);
			httpResponse = Helper.readResponseBody(response);

			if (LogWriter.isLoggable(Log.INFO)) {
				LogWriter.logDebug("Register response : " + httpResponse);
			}

			if (response != null) {
				httpResponseCode = response.getStatusLine().getStatusCode();

				if (LogWriter.isLoggable(Log.INFO)) {
					LogWriter.logDebug("httpResponseCode : " + httpResponseCode + ", httpResponse : " + response.getStatusLine());
				}

				// There are two status checks: the HTTP code, then the status field in the JSON
				// body. Only a body status of 200 applies the response; any other value goes to
				// Helper.handleErrorCode with the reason.
				if (httpResponseCode == HttpURLConnection.HTTP_OK) {
					BaseRequest json = BaseRequest.fromJson(httpResponse);
					result = json.getStatus();
					if (result == 200) {
						// parse reports whether the content changed. Only then is the raw body
						// saved to Config, where the constructor reads it on the next start.
						boolean registerResponseChanged = registerResponse.parse(httpResponse);
						boolean changeRegisterResponse = false;
						
						Member memberInfo = GetFamilyMembers.findMember(Config.getString2("uuidFP"), Config.getFamilyId());
						List<String> arrayList = Arrays.asList(FamilyContant.getContext().getResources().getStringArray(R.array.memberVersion));
						// When the current member's reported version is in the memberVersion
						// resource list, every local family gets _placesresponseid 0.
						// updateFamilies then sees a mismatch against any nonzero server places id
						// and refetches places. Example: stored 0 and server 17 gives a refetch.
						if (arrayList != null && memberInfo != null && !TextUtils.isEmpty(memberInfo.getVersion()) && arrayList.contains((memberInfo.getVersion()))) {
							if (LogWriter.isLoggable(Log.INFO)) {
								LogWriter.logDebug("old version : " + memberInfo.getVersion() + " is version < 1.0.11. so, register place on google geofence.");
							}
							changeRegisterResponse = true;
							ArrayList<String> arrayList2 = DatabaseInterface.getFamilyList(1);
							ContentValues values = new ContentValues();
							values.put("_placesresponseid", 0);
							for (int i = 0; i < arrayList2.size(); i++) {
								database.updateRows("FAMILY", values, "_familyid=" + sqlLiteral(arrayList2.get(i)));
							}
						}
						
						// updateFamilies runs when the response changed, or when the version check
						// above reset the places ids.
						if (registerResponseChanged || changeRegisterResponse) {

							if (registerResponseChanged) {
								// update register response
								Config.setString("registerResponseFP", httpResponse);
							}

							// set the new responseId
							String newResponseId = registerResponse.getResponseId();
							if (!TextUtils.isEmpty(newResponseId)) {
								Config.setString("lastRegisterIdFP", newResponseId);
							}

							//max family
							String newMaxFamily = registerResponse.getMaxFamily();
							if (!TextUtils.isEmpty(newMaxFamily)) {
								Config.setString("maxfamilyfp", newMaxFamily);
							}
							
							String newLocInterval = registerResponse.getLocInterval();
							if (!TextUtils.isEmpty(newLocInterval)) {
								Config.setString("getlocationreqtimefp", newLocInterval);
							}
							
							updateFamilies();
						}

						// These helper calls run on every successful body, changed or not.
						Helper.updateExtraFamilyIds();
						
						Helper.updateExtraMemberUuids();
						
						Helper.updateExtraPlaceIds();
						
						
						Helper.deleteDatabaseFile();
						
						// When the server holds no token for this member, or the value
						// NotRegistered, a usable local token leads to re-adding the member, and
						// an empty local token leads to a token refresh. A local NotRegistered
						// value does neither.
						if (memberInfo != null) {
							if (!TextUtils.isEmpty(memberInfo.getFcmToken()) && memberInfo.getFcmToken().equalsIgnoreCase("NotRegistered")) {
								if (!TextUtils.isEmpty(Config.getPrefString("fcm_token")) && !Config.getPrefString("fcm_token").equalsIgnoreCase("NotRegistered")) {
									new AddFamilyMember().retryAddMember();
								} else if (TextUtils.isEmpty(Config.getPrefString("fcm_token"))) {
									Helper.refreshFcmToken();
								}
							} else if (TextUtils.isEmpty(memberInfo.getFcmToken())) {
								if (!TextUtils.isEmpty(Config.getPrefString("fcm_token")) && !Config.getPrefString("fcm_token").equalsIgnoreCase("NotRegistered")) {
									new AddFamilyMember().retryAddMember();
								} else if (TextUtils.isEmpty(Config.getPrefString("fcm_token"))) {
									Helper.refreshFcmToken();
								}
							}

							// A member reporting any version other than this fixed build string is
							// re-added when the ismemberadded flag is set.
							if (!"1.1.44_08Aug24".equals(memberInfo.getVersion())) {
								if (Config.getBoolean2("ismemberadded")) {
									new AddFamilyMember().retryAddMember();
								}
							}
						}
						
						Long checkforpurchaseTime = DatabaseInterface.getFamilyExpiryTime();

						if (LogWriter.isLoggable(Log.INFO)) {
							LogWriter.logDebug("checkforpurchaseTime : " + checkforpurchaseTime);
						}
						// A positive expiry time flags that payment details need checking and
						// records when the flag was set.
						if (checkforpurchaseTime > 0) {
							
							Config.setBoolean("needtocheckpaymentdetailsFP", true);
							Config.setLong("paymentdetailsupdatetimeFP", System.currentTimeMillis());							
						}
						
						if (LogWriter.isLoggable(Log.INFO)) {
							LogWriter.logDebug("Payment Details : " + Config.getString2("paymentpurchasedetailsFP") + ", and isPaymentTypetwo : "+isPaymentTypeTwo);
						}

						// Stored purchase details are uploaded as a system event of type 6 only
						// when some family is not payment type 2 and the details contain orderId.
						if (!isPaymentTypeTwo) {
							if (!TextUtils.isEmpty(Config.getString2("paymentpurchasedetailsFP")) && Config.getString2("paymentpurchasedetailsFP").contains("orderId")) {
								String businessInfo = Config.getString2("paymentpurchasedetailsFP");
								if (LogWriter.isLoggable(Log.INFO)) {
									LogWriter.logDebug("Payment Details 1month : " + businessInfo);
								}
								SystemEventLogEvent.uploadSystemEventLog(businessInfo, 6, System.currentTimeMillis());
							}
						}
					} else {
						
						String reason = json.getReason();
						Helper.handleErrorCode(result, reason);

						if (LogWriter.isLoggable(Log.ERROR)) {
							LogWriter.logDebug("Error : "+result + ", reason : " + reason);
						}
					}
				}

			} else {
				if (LogWriter.isLoggable(Log.INFO)) {
					LogWriter.logDebug("null response");
				}
			}

		} catch (Exception e) {
			
			if (LogWriter.isLoggable(Log.ERROR)) {
				LogWriter.logException(e);
			}

			LogWriter.stackTraceToString(e);
			// -1 marks a caught exception and cannot be confused with any HTTP status.
			result = -1;
		}

		// Runs after success, an error status and an exception alike, so the sync loop keeps
		// going. Only the early authentication return skips it.
		try {
			// reschedule the sync timer
			if (lastTimerId > 0) {
				CallService.timerManager.cancelTimer(lastTimerId);
			}
			lastTimerId = CallService.timerManager.startTimer(DatabaseInterface.getMinimumInterval("syncinterval") * 1000, this);
			
			if (LogWriter.isLoggable(Log.INFO)) {
				LogWriter.logDebug("registeredHandler : " + SmsBroadcastReceiver.handler);
			}
			
			// The SMS handler is told to refresh only while the family view is resumed.
			if (SmsBroadcastReceiver.handler != null && FamilyViewActivity.resumed) {
				SmsBroadcastReceiver.handler.sendMessage(Message.obtain(SmsBroadcastReceiver.handler, 1, null));
			}	
			
			long currentTime = System.currentTimeMillis();
			long lastLocationReqTime = Config.getLong2("lastLocationsIdFP");
			long diff = currentTime - lastLocationReqTime;
			
			// A non-numeric interval throws here, and the catch skips the location check. The
			// timer and handler steps above have already run by then.
			int intervalInSec = Integer.parseInt(Config.getString2("getlocationreqtimefp"));
			// The 1000L multiplier makes the product a long. Example: 60 seconds gives 60000 ms,
			// so a location sync starts once more than a minute has passed since the time stored
			// in lastLocationsIdFP.
			long intervalMiliSec = intervalInSec * 1000L;
			if (LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.logDebug("check for getLocation request... currentTime [" + currentTime + "], lastReqTime [" + lastLocationReqTime + "], difference ["
						+ diff + "], locationInterval [" + intervalMiliSec + "]");
			}
			if (diff > intervalMiliSec) {
				new GetLocations().startLocationSync();
			}
		} catch (Exception e) {
			LogWriter.logException(e);
		}
		
		return result;
	}
	}
	
}

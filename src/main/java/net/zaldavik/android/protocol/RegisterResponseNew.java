package net.zaldavik.android.protocol;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The register (sync) response: the next response id, the family limit, the location interval in
 * seconds, and per family its details and the update ids of its members, places and settings.
 * Every value is read as a string; a key that is missing leaves its field null.
 */
public class RegisterResponseNew {

	/**
	 * One family of the response. The three response ids change whenever the family's members,
	 * places or settings change on the server.
	 */
	public static class updateID {
		public String familyId;
		public String familyName;
		public String familyEmail;
		public String invitationCode;
		public String paymentType;
		public String maxMember;
		public String adsVisible;
		public String alertHistoryDay;
		public String geoPlaceLimit;
		public String expiryTime;
		public String membersResponseId;
		public String placesResponseId;
		public String settingsResponseId;
	}

	public String responseId;
	public String maxFamily;
	public String locInterval;
	public final ArrayList<updateID> families = new ArrayList<updateID>();

	public final String getResponseId() {
		return responseId;
	}

	public final String getMaxFamily() {
		return maxFamily;
	}

	public final String getLocInterval() {
		return locInterval;
	}

	/**
	 * Replaces the content with data's. Returns true when data differs from the body stored as
	 * "registerResponseFP", so a body parsed again after a restart, or the same body sent again,
	 * reports no change. Blank or unparsable data changes nothing and returns false.
	 */
	public final synchronized boolean parse(String data) {

		if( TextUtils.isEmpty(data) ) {
			if( LogWriter.isLoggable(Log.INFO) ) {
				LogWriter.log(Log.INFO, "blank data to parse...");
			}
			return false;
		}

		JSONObject jsonResponse = null;
		try {
			jsonResponse = new JSONObject(data);
		} catch (Exception e) {
			LogWriter.logException(e);
			return false;
		}

		boolean changed = !data.equals(Config.getString2("registerResponseFP"));

		responseId = null;
		maxFamily = null;
		locInterval = null;
		families.clear();

		try {
			responseId = jsonResponse.getString("responseid");
		} catch (Exception e) {
			LogWriter.logException(e);
		}

		try {
			maxFamily = jsonResponse.getString("maxfamily");
		} catch (Exception e) {
			LogWriter.logException(e);
		}

		try {
			locInterval = jsonResponse.getString("locinterval");
		} catch (Exception e) {
			LogWriter.logException(e);
		}

		try {
			JSONArray familyArray = jsonResponse.getJSONArray("families");

			for(int i=0; i<familyArray.length(); ++i){

				JSONObject family = familyArray.getJSONObject(i);

				updateID update = new updateID();

				try {
					update.familyId = family.getString("familyid");
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				try {
					update.familyName = family.getString("familyname");
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				try {
					update.familyEmail = family.getString("familyemail");
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				try {
					update.invitationCode = family.getString("icode");
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				try {
					update.paymentType = family.getString("paymenttype");
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				try {
					update.maxMember = family.getString("maxmember");
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				try {
					update.adsVisible = family.getString("adsvisible");
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				try {
					update.alertHistoryDay = family.getString("alerthistoryday");
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				try {
					update.geoPlaceLimit = family.getString("geoplacelimit");
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				try {
					update.expiryTime = family.getString("expirytime");
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				try {
					update.membersResponseId = family.getString("membersresponseid");
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				try {
					update.placesResponseId = family.getString("placesresponseid");
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				try {
					update.settingsResponseId = family.getString("settingsresponseid");
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				families.add(update);
			}
		} catch (Exception e) {
			LogWriter.logException(e);
		}

		if( LogWriter.isLoggable(Log.DEBUG) ) {
			LogWriter.log(Log.DEBUG, "register response changed : " + changed + ", families : " + families.size());
		}

		return changed;
	}
}

/*
 * Parses the JSON reply to an authorization call into family, member and auth identifiers, keeping
 * whichever fields are present.
 */
package net.zaldavik.android.protocol;

import android.text.TextUtils;
import android.util.Log;

import net.zaldavik.android.monitor.util.LogWriter;

import org.json.JSONObject;

public class AuthorizeResponse {

	/**
	 * Each field starts as an empty string rather than null.
	 */
	public String familyName = "";
	public String familyId = "";
	public String authId = "";
	public String uuid = "";
	public String memberName = "";
	public String image = "";

	/**
	 * Returns false only for empty input or text that is not a JSON object; each missing key is
	 * logged and leaves its field unchanged, so {"familyid":"f1"} returns true with only familyId
	 * set.
	 */
	final synchronized public boolean parse(String data) {
		if (TextUtils.isEmpty(data)) {
			if (LogWriter.isLoggable(Log.INFO)) {
				LogWriter.log(Log.INFO, "blank data to parse...");
			}
			return false;
		}
		try {
			JSONObject json = new JSONObject(data);
			try {
				familyName = json.getString("familyname");
			} catch (Exception e) {
				LogWriter.logException(e);
			}
			try {
				familyId = json.getString("familyid");
			} catch (Exception e) {
				LogWriter.logException(e);
			}
			try {
				authId = json.getString("authid");
			} catch (Exception e) {
				LogWriter.logException(e);
			}
			try {
				uuid = json.getString("uuid");
			} catch (Exception e) {
				LogWriter.logException(e);
			}
			try {
				memberName = json.getString("membername");
			} catch (Exception e) {
				LogWriter.logException(e);
			}
			try {
				image = json.getString("image");
			} catch (Exception e) {
				LogWriter.logException(e);
			}
		} catch (Exception e) {
			LogWriter.logException(e);
			return false;
		}
		return true;
	}
}

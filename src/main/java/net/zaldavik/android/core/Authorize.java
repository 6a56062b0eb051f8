package net.zaldavik.android.core;

import android.util.Log;

import java.net.HttpURLConnection;

import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.URLUtils;
import net.zaldavik.android.protocol.AuthorizeRequest;
import net.zaldavik.android.protocol.AuthorizeResponse;

/**
 * Authorizes this device with the server. Type 1 creates the family held in Config ("familyname",
 * "emailid", "password"), type 2 checks the admin password ("adminpassword") against the active
 * family's e-mail, and type 3 logs in with "emailid" and "password" (also right after an accepted
 * invitation code or family look-up, when the server already knows the device). The result is the
 * status code: 200 = OK, the HTTP status when it is not 200, -1 on an exception. Only types 1 and 3
 * store the answer; type 2 changes nothing locally.
 */
public class Authorize {

	/**
	 * True once a type 1 or 3 authorization has succeeded, until handleErrorCode(485) clears it.
	 */
	public static boolean isAuthenticated() {
		return Config.getBoolean("isauthenticatedFP");
	}

	/**
	 * Logs in again with the stored credentials (type 3), as the sync calls do when the client is
	 * not authenticated.
	 */
	public final int authenticate() {
		return requestAuthorization(false);
	}

	/**
	 * Type 3 log-in with the stored credentials. The flag goes out as the request's "isfirst", as
	 * in authorize(int, boolean); every caller passes false.
	 */
	public final int requestAuthorization(boolean isFirst) {
		return authorize(3, isFirst);
	}

	/**
	 * isFirst is true only when the family is created (type 1). On 200 for types 1 and 3 the
	 * answer is kept under "authResponseFP", and its authid, uuid, family id and family name become
	 * the stored ones; the member name and image only when the answer has them, so the values
	 * a create screen stored are kept for a new member.
	 */
	public static int authorize(int type, boolean isFirst) {
		int result = -1;
		try {
			AuthorizeRequest request = new AuthorizeRequest();
			request.emailId = Config.getString("emailid");
			// the admin-password check sends the password typed for it, not the log-in one
			if (type == 2)
				request.password = Config.getString("adminpassword");
			else
				request.password = Config.getString("password");
			request.deviceId = Helper.getImei(FamilyContant.appContext);
			request.familyName = Config.getString("familyname");
			request.isFirst = String.valueOf(isFirst);

			// The request body has no type, so it goes in the query string.
			String url = URLUtils.appendQueryParam("https://api.service.example/family/api/authorize", "type", String.valueOf(type));
			// The body holds the password, so only the url is logged.
			JsonPost post = new JsonPost("Authorize");
			result = post.send(url, request.toJson(), null);
			if (result == HttpURLConnection.HTTP_OK && type != 2) {
				String responseData = post.responseData;
				AuthorizeResponse authResponse = new AuthorizeResponse();
				authResponse.parse(responseData);

				Config.setString("authResponseFP", responseData);
				Config.setString("authid", authResponse.authId);
				Config.setString("uuidFP", authResponse.uuid);
				Config.setString("familyid", authResponse.familyId);
				Config.setString("familyname", authResponse.familyName);
				if (authResponse.memberName.length() > 0)
					Config.setString("memberName", authResponse.memberName);
				if (authResponse.image.length() > 0)
					Config.setString("memberImage", authResponse.image);
				Config.setBoolean("isauthenticatedFP", true);
			}
		} catch (Exception e) {
			result = JsonPost.failed(e);
		}
		if (LogWriter.isLoggable(Log.DEBUG))
			LogWriter.logDebug("Authorize type " + type + " result : " + result);
		return result;
	}
}

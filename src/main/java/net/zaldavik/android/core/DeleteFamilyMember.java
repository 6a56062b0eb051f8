package net.zaldavik.android.core;

import android.util.Log;

import java.net.HttpURLConnection;

import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.BaseRequest;
import net.zaldavik.android.protocol.DeleteMemberRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

/**
 * Removes one member from a family on the server; the own uuid means leaving the family. The
 * callers check the admin password first when it is someone else, and do the local clean-up.
 */
public class DeleteFamilyMember {

	private final String memberId;
	private final String familyId;

	/**
	 * The member is removed from the active family.
	 */
	public DeleteFamilyMember(String memberId) {
		this(memberId, Config.getFamilyId());
	}

	public DeleteFamilyMember(String memberId, String familyId) {
		this.memberId = memberId;
		this.familyId = familyId;
	}

	/**
	 * Returns the status code: 200 = removed, the HTTP status when it is not 200, -1 on an
	 * exception. Nothing is changed locally.
	 */
	public final int deleteMember() {
		int result = -1;
		try {
			DeleteMemberRequest request = new DeleteMemberRequest();
			request.familyId = familyId;
			request.authId = Config.getString("authid");
			request.members.add(memberId);
			String content = request.toJson();

			String url = "https://api.service.example/family/api/deviceprofile/deletemember";
			if (LogWriter.isLoggable(Log.INFO)) {
				LogWriter.logDebug("DeleteMember url : " + url);
				LogWriter.logDebug("DeleteMember member : " + memberId + ", familyid : " + familyId);
			}

			HttpClient httpClient = Helper.createHttpClient();
			HttpResponse response = httpClient.execute(Helper.createJsonPost(url, content));
			String responseData = Helper.readResponseBody(response);
			if (LogWriter.isLoggable(Log.INFO))
				LogWriter.logDebug("DeleteMember response : " + responseData);

			result = response.getStatusLine().getStatusCode();
			if (result == HttpURLConnection.HTTP_OK) {
				BaseRequest br = BaseRequest.fromJson(responseData);
				result = br.getStatus();
				if (result != HttpURLConnection.HTTP_OK && LogWriter.isLoggable(Log.ERROR))
					LogWriter.logDebug("Error : " + result + ", reason : " + br.getReason());
			}
		} catch (Exception e) {
			if (LogWriter.isLoggable(Log.ERROR))
				LogWriter.logException(e);
			result = -1;
		}
		return result;
	}
}

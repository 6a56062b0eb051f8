package net.zaldavik.android.core;

import android.os.Build;

import java.net.HttpURLConnection;
import java.util.TimeZone;

import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.protocol.AddMemberRequest;

/**
 * Adds or updates this device's member in the active family: the profile from Config
 * ("memberName", "memberImage", "memberEmailID"), the FCM token and the device details. The
 * editor sends it on submit; the registrars and a new FCM token send it again when the server's
 * copy has no usable token or an older client version.
 */
public class AddFamilyMember {

	/**
	 * Returns the status code: 200 = added (ismemberadded is then set), 409 = member already
	 * exists, the HTTP status when it is not 200, -1 on an exception.
	 */
	public static int addMember() {
		int result = -1;
		try {
			AddMemberRequest request = new AddMemberRequest();
			request.member.clientVersion = "1.1.44_08Aug24";
			request.member.model = Build.MODEL;
			request.member.startTime = String.valueOf(System.currentTimeMillis());
			request.member.status = "1";
			request.member.image = Config.getString("memberImage");
			request.member.osVersion = Build.VERSION.RELEASE;
			request.member.authId = Config.getString("authid");
			request.member.emailId = Config.getString("memberEmailID");
			request.member.familyId = Config.getFamilyId();
			request.member.rootedType = "0";
			request.member.fcmToken = Config.getPrefString("fcm_token");
			request.member.timeZone = TimeZone.getDefault().getID();
			request.member.name = Config.getString("memberName");
			request.member.uuid = Config.getString("uuidFP");
			// "1" = Android
			request.member.osFamily = "1";
			request.member.phone = "";
			String content = request.toJson();

			String url = "https://api.service.example/family/api/deviceprofile/addmember";
			result = new JsonPost("AddMember").send(url, content, "content length : " + content.length());
			if (result == HttpURLConnection.HTTP_OK)
				Config.setBoolean("ismemberadded", true);
		} catch (Exception e) {
			result = JsonPost.failed(e);
		}
		return result;
	}

	/**
	 * Sends the member again on the calling thread; the registrars call it from their own thread.
	 */
	public final void retryAddMember() {
		addMember();
	}

	/**
	 * Sends the member on a new thread, for callers that must not block.
	 */
	public final void addMemberInBackground() {
		new Thread() {
			@Override
			public void run() {
				addMember();
			}
		}.start();
	}
}

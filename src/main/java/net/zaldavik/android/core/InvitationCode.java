package net.zaldavik.android.core;

import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Helper;

import org.json.JSONObject;

/**
 * Sends a six-character family invitation code for this device. A 200 means the server has put
 * the device in that family, and the callers then log in with Authorize type 3. Other codes the
 * callers act on: 409 (invalid code or device already linked), 486 (expired code or member limit)
 * and 500.
 */
public class InvitationCode {

	private final String invitationCode;

	public InvitationCode(String invitationCode) {
		this.invitationCode = invitationCode;
	}

	/**
	 * Returns the status code: 200 = joined, the HTTP status when it is not 200, -1 on an
	 * exception. Nothing is stored locally.
	 */
	public final int submitInvitationCode() {
		int result = -1;
		try {
			JSONObject json = new JSONObject();
			json.put("icode", invitationCode);
			json.put("deviceid", Helper.getImei(FamilyContant.appContext));
			String content = json.toString();

			String url = "https://api.service.example/family/api/authorize/invitationcode";
			result = new JsonPost("InvitationCode").send(url, content, "content : " + content);
		} catch (Exception e) {
			result = JsonPost.failed(e);
		}
		return result;
	}
}

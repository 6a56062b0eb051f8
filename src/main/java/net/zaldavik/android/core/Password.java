package net.zaldavik.android.core;

import java.net.HttpURLConnection;

import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.protocol.ChangePasswordRequest;

/**
 * Family password requests. Type 1 changes the active family's password from Config "password"
 * (the current one, as typed) to "newpassword"; type 2 asks for a reset of the password of the
 * family registered under "resetemailid". Both send the family e-mail as the request's id.
 */
public class Password {

	private final int type;

	public Password(int type) {
		this.type = type;
	}

	/**
	 * Returns the status code: 200 = done, the HTTP status when it is not 200, -1 on an
	 * exception. After a change the new password becomes the stored one.
	 */
	public final int sendPasswordRequest() {
		int result = -1;
		try {
			ChangePasswordRequest request = new ChangePasswordRequest();
			String url;
			if (type == 1) {
				request.oldPassword = Config.getString("password");
				request.newPassword = Config.getString("newpassword");
				request.userId = Config.getString("emailid");
				url = "https://api.service.example/family/api/authorize/changepassword";
			} else {
				request.userId = Config.getString("resetemailid");
				url = "https://api.service.example/family/api/authorize/forgotpassword";
			}
			// The body holds the passwords, so only the url is logged.
			result = new JsonPost("Password").send(url, request.toJson(), null);
			if (result == HttpURLConnection.HTTP_OK && type == 1)
				Config.setString("password", request.newPassword);
		} catch (Exception e) {
			result = JsonPost.failed(e);
		}
		return result;
	}
}

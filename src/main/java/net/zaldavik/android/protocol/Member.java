package net.zaldavik.android.protocol;

import android.graphics.Bitmap;

import net.zaldavik.android.monitor.util.Helper;

/**
 * One member of a family as the members list carries it. image is the profile picture as a
 * Base64 PNG (key "image"), fcmToken the push token (key "c2dm") and clientVersion the app
 * version of the member's device (key "clientversion"). A key that is missing leaves its field
 * null.
 */
public class Member {

	public String uuid;
	public String familyId;
	public String name;
	public String image;
	public String emailId;
	public String phone;
	public String fcmToken;
	public String clientVersion;
	public String model;
	public String osVersion;
	public String osFamily;
	public String timeZone;
	public String rootedType;
	public String startTime;
	public String status;
	public String authId;

	/**
	 * Decodes image at full size; an empty or broken image gives the default picture.
	 */
	public final Bitmap getPhoto() {
		return Helper.decodeBase64BitmapOrDefault(image);
	}

	public final String getFcmToken() {
		return fcmToken;
	}

	public final String getVersion() {
		return clientVersion;
	}
}

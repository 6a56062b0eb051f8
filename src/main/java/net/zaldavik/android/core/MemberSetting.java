package net.zaldavik.android.core;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.GetMemberSettingRequest;
import net.zaldavik.android.protocol.MemberSettingResponse;

import org.json.JSONObject;

/**
 * Admin settings of members, cached by uuid and persisted as JSON in Config
 * ("settingResponseFP"). Type 2 fetches one member's settings from the server into the cache;
 * type 1 sends the cached settings of that member to the server.
 */
public class MemberSetting {

	/**
	 * Guards the settings cache.
	 */
	public static final Object LOCK = new Object();

	public static HashMap<String, MemberSettingResponse> settingsByUuid;

	public final int type;
	public final String uuid;

	public MemberSetting(int type, String uuid) {
		this.type = type;
		this.uuid = uuid;
	}

	/**
	 * Never null: a member without cached settings gets a new settings object holding the
	 * defaults (nothing enabled, all numbers 0), which is not cached until it is put back.
	 */
	public static MemberSettingResponse getMemberSettingResponse(String uuid) {
		synchronized (LOCK) {
			MemberSettingResponse setting = loadSettings().get(uuid);
			if (setting == null) {
				setting = new MemberSettingResponse();
			}
			return setting;
		}
	}

	/**
	 * Stores the settings under the uuid and persists the whole cache.
	 */
	public static void putMemberSettingResponse(String uuid, MemberSettingResponse setting) {
		synchronized (LOCK) {
			loadSettings().put(uuid, setting);

			JSONObject json = new JSONObject();
			for (String key : settingsByUuid.keySet()) {
				try {
					json.put(key, new JSONObject(settingsByUuid.get(key).toJson()));
				} catch (Exception e) {
					LogWriter.logException(e);
				}
			}
			Config.setString("settingResponseFP", json.toString());
		}
	}

	/**
	 * Parses the persisted JSON, {"<uuid>": {settings}, ...}, only on first use.
	 */
	private static HashMap<String, MemberSettingResponse> loadSettings() {
		if (settingsByUuid == null) {
			settingsByUuid = new HashMap<String, MemberSettingResponse>();
			String data = Config.getString("settingResponseFP");
			if (!TextUtils.isEmpty(data)) {
				try {
					JSONObject json = new JSONObject(data);
					Iterator<String> keys = json.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						MemberSettingResponse setting = new MemberSettingResponse();
						setting.parse(json.getJSONObject(key).toString());
						settingsByUuid.put(key, setting);
					}
				} catch (Exception e) {
					LogWriter.logException(e);
				}
			}
		}
		return settingsByUuid;
	}

	/**
	 * Runs sendSettingsRequest on a new thread; the result is only logged.
	 */
	public final void sendSettingsRequestAsync(final String familyId) {
		new Thread() {
			public void run() {
				int result = sendSettingsRequest(familyId);
				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG, "sendSettingsRequestAsync result : " + result);
				}
			}
		}.start();
	}

	/**
	 * Type 2 stores the answer as this member's settings after a 200; type 1 sends this member's
	 * cached settings with the request. Returns the auth result on auth failure, the mapped HTTP
	 * code otherwise, and -1 on exceptions.
	 */
	public final int sendSettingsRequest(String familyId) {

		JsonConnection call = new JsonConnection("MemberSetting");

		// Any non-200 authorization result is returned as is, and nothing is sent.
		if (!call.authorized()) {
			return call.errorCode;
		}

		// One settings request at a time, whatever the instance.
		synchronized (MemberSetting.class) {
			try {
				GetMemberSettingRequest request = new GetMemberSettingRequest();
				request.authId = Config.getString("authid");
				request.uuid = uuid;
				request.familyId = familyId;

				String url;
				String content;
				if (type == 1) {
					url = "https://api.service.example/family/api/setting/update";

					// The settings go at the top level next to authid, uuid and familyid.
					JSONObject body = new JSONObject(request.toJson());
					JSONObject settings = new JSONObject(getMemberSettingResponse(uuid).toJson());
					Iterator<String> keys = settings.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						body.put(key, settings.get(key));
					}
					content = body.toString();
				} else {
					url = "https://api.service.example/family/api/setting/get";
					content = request.toJson();
				}

				if (LogWriter.isLoggable(Log.INFO)) {
					LogWriter.log(Log.DEBUG, "MemberSetting url : " + url);
					LogWriter.log(Log.DEBUG, "MemberSetting uuid : " + uuid + ", familyid : " + familyId);
				}

				if (call.ok(url, content, true)) {
					if (type != 1) {
						MemberSettingResponse setting = new MemberSettingResponse();
						setting.parse(call.rsp);
						putMemberSettingResponse(uuid, setting);
					}
				}
			} catch (Exception e) {
				call.failed(e);
			}
		}
		return call.errorCode;
	}
}

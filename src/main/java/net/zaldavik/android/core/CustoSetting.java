package net.zaldavik.android.core;

import android.content.Context;
import android.util.Log;

import java.util.Map;

import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;

import org.json.JSONObject;

/**
 * Sends this device's own settings (the "SettingPreference" preferences the settings screens
 * write) to the server, under "settings" next to authid, uuid and familyid.
 */
public class CustoSetting {

	/**
	 * Runs sendSetting on a new thread; the result is only logged.
	 */
	public final void sendSettingAsync() {
		new Thread() {
			public void run() {
				int result = sendSetting();
				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG, "CustoSetting result : " + result);
				}
			}
		}.start();
	}

	/**
	 * Returns the auth result on auth failure, the mapped HTTP code otherwise, and -1 on
	 * exceptions or when no response content comes back.
	 */
	private int sendSetting() {

		JsonConnection call = new JsonConnection("CustoSetting");

		// Any non-200 authorization result is returned as is, and nothing is sent.
		if (!call.authorized()) {
			return call.errorCode;
		}

		// One settings upload at a time.
		synchronized (CustoSetting.class) {
			try {
				JSONObject settings = new JSONObject();
				Map<String, ?> prefs = FamilyContant.appContext.getSharedPreferences("SettingPreference", Context.MODE_PRIVATE).getAll();
				for (Map.Entry<String, ?> entry : prefs.entrySet()) {
					settings.put(entry.getKey(), String.valueOf(entry.getValue()));
				}

				JSONObject body = new JSONObject();
				body.put("authid", Config.getString("authid"));
				body.put("uuid", Config.getString("uuidFP"));
				body.put("familyid", Config.getFamilyId());
				body.put("settings", settings);
				String content = body.toString();

				String url = "https://api.service.example/family/api/setting/custom";
				if (LogWriter.isLoggable(Log.INFO)) {
					LogWriter.log(Log.DEBUG, "CustoSetting url : " + url);
					LogWriter.log(Log.DEBUG, "CustoSetting settings : " + settings);
				}

				call.post(url, content);
			} catch (Exception e) {
				call.failed(e);
			}
		}
		return call.errorCode;
	}
}

package net.zaldavik.android.msg;

import android.content.Context;

/**
 * The "SMARTCALL" preferences of the messaging part (the unsent message queue "persit_msg",
 * "cell__number" and "auth_id"). They are read back directly with getSharedPreferences.
 */
public class Config {

    public static void putSmartCallPreference(Context context, String key, String value) {
        context.getSharedPreferences("SMARTCALL", 0).edit().putString(key, value).commit();
    }
}

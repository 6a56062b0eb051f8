package net.zaldavik.android.monitor.util;

import java.util.HashMap;

/**
 * Default values of profile settings that have not been stored yet. "notificationidfp" is the
 * number the per-family notification ids are counted up from; it stays above the fixed
 * notification ids (8, 9, 10) used elsewhere.
 */
public class ProfileMap {

    private static final HashMap<String, String> defaults = new HashMap<String, String>();

    static {
        defaults.put("notificationidfp", "100");
    }

    public static String getValue(String key) {
        return defaults.get(key);
    }
}

package net.zaldavik.android.monitor.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import net.zaldavik.android.monitor.core.FamilyContant;

/**
 * The app's own settings, kept in the "TI_FAMILY" preferences. A key never written reads as
 * "" (or false, or 0), except the plan values that the code parses as numbers: those read as
 * the free plan's values, the same as the FAMILY table's column defaults, until the register
 * answer stores the family's own.
 */
public class Config {
    private static final Config instance = new Config();
    private static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("paymenttypefp", "0");
        DEFAULTS.put("maxfamilyfp", "1");
        DEFAULTS.put("maxmemberfp", "3");
        DEFAULTS.put("alerthistoryfp", "3");
        DEFAULTS.put("geoplacelimitfp", "2");
        DEFAULTS.put("expiryfp", "-1");
        DEFAULTS.put("getlocationreqtimefp", "900");
    }

    public static Config getInstance() {
        return instance;
    }

    private static SharedPreferences prefs() {
        return FamilyContant.appContext.getSharedPreferences("TI_FAMILY", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        String value = prefs().getString(key, null);
        if (value == null) {
            value = DEFAULTS.containsKey(key) ? DEFAULTS.get(key) : "";
        }
        return value;
    }

    public static String getString2(String key) {
        return getString(key);
    }

    public static String getPrefString(String key) {
        return getString(key);
    }

    public static String getPrefStringValue(String key) {
        return getString(key);
    }

    public static String getStringPref(String key) {
        return getString(key);
    }

    public static String getValue(String key) {
        return getString(key);
    }

    public static void setString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static void putString(String key, String value) {
        setString(key, value);
    }

    public static void setPrefValue(String key, String value) {
        setString(key, value);
    }

    public static boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    public static boolean getBoolean2(String key) {
        return getBoolean(key);
    }

    public static boolean getBooleanSafe(String key) {
        return getBoolean(key);
    }

    public static boolean getFlag(String key) {
        return getBoolean(key);
    }

    public static void setBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public static void putBoolean(String key, boolean value) {
        setBoolean(key, value);
    }

    public static long getLong(String key) {
        return prefs().getLong(key, 0L);
    }

    public static long getLong2(String key) {
        return getLong(key);
    }

    public static long getLongSafe(String key) {
        return getLong(key);
    }

    public static void setLong(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }

    public static void putLong(String key, long value) {
        setLong(key, value);
    }

    /** The active family: the one the screens show and the requests name. */
    public static String getFamilyId() {
        return getString("familyid");
    }

    public static String getCurrentFamilyId() {
        return getFamilyId();
    }
}

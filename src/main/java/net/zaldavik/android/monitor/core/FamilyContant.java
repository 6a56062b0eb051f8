package net.zaldavik.android.monitor.core;

import android.content.Context;

/**
 * The application context, set when the app starts, and the app's constants. The intent extra
 * that says where a screen was opened from is written under one key and read under its other
 * names, and the same word tags the log.
 */
public class FamilyContant {
    public static final String tag = "ZaldaVik";
    public static final String TAG = tag;
    public static final String LOG_TAG = tag;
    public static final String EXTRA_KEY = tag;
    public static final String EXTRA_TYPE = tag;
    public static final String INTENT_TYPE = tag;

    public static Context appContext;
    public static Context context;
    public static String activeFamilyId;

    public static Context getContext() {
        return appContext;
    }
}

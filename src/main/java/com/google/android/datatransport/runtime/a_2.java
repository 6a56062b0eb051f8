package com.google.android.datatransport.runtime;

import android.widget.EditText;

import java.util.List;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.monitor.util.LogWriter;

/** The app's shared small helpers, kept under the name its code calls them by. */
public class a_2 {

    /** The authorization request: type 1 create family, 2 admin-password check, 3 log in. */
    public static int a(int type, boolean flag) {
        return Authorize.authorize(type, flag);
    }

    public static String i(EditText field) {
        return field.getText().toString().trim();
    }

    public static void o(String prefix, int value, int level) {
        LogWriter.log(level, prefix + value);
    }

    public static void q(String prefix, String value, int level) {
        LogWriter.log(level, prefix + value);
    }

    public static void s(String a, String b, String c, String d, int level) {
        LogWriter.log(level, a + b + c + d);
    }

    public static void t(StringBuilder sb, int value, int level) {
        LogWriter.log(level, sb.append(value).toString());
    }

    public static void u(StringBuilder sb, String value, int level) {
        LogWriter.log(level, sb.append(value).toString());
    }

    public static void v(StringBuilder sb, boolean value, int level) {
        LogWriter.log(level, sb.append(value).toString());
    }

    public static void x(List list, StringBuilder sb, int level) {
        LogWriter.log(level, sb.append(list.size()).toString());
    }
}

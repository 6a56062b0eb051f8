package net.zaldavik.android.monitor.util;

import android.widget.EditText;

import java.util.List;

import net.zaldavik.android.core.Authorize;

/** The app's small helpers: the authorization request, a field's trimmed text, log lines. */
public class Shortcuts {

    /** The authorization request: type 1 create family, 2 admin-password check, 3 log in. */
    public static int authorize(int type, boolean flag) {
        return Authorize.authorize(type, flag);
    }

    public static String trimmedText(EditText field) {
        return field.getText().toString().trim();
    }

    public static void log(String prefix, int value, int level) {
        LogWriter.log(level, prefix + value);
    }

    public static void log(String prefix, String value, int level) {
        LogWriter.log(level, prefix + value);
    }

    public static void log(String a, String b, String c, String d, int level) {
        LogWriter.log(level, a + b + c + d);
    }

    public static void log(StringBuilder sb, int value, int level) {
        LogWriter.log(level, sb.append(value).toString());
    }

    public static void log(StringBuilder sb, String value, int level) {
        LogWriter.log(level, sb.append(value).toString());
    }

    public static void log(StringBuilder sb, boolean value, int level) {
        LogWriter.log(level, sb.append(value).toString());
    }

    public static void logSize(List list, StringBuilder sb, int level) {
        LogWriter.log(level, sb.append(list.size()).toString());
    }
}

package net.zaldavik.android.monitor.util;

import android.util.Log;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.FamilyContant;

/**
 * The app's log: android.util.Log under the app's tag, for the levels at or above the families'
 * log level (the FAMILY table's _loglevel, 10 by default: nothing is logged). The many names below
 * are the ones the code calls; each writes the same log.
 */
public class LogWriter {
    /** Read once; until then, and while it is being read, the table's default. */
    private static int minLevel = -1;

    public static boolean isLoggable(int level) {
        if (minLevel < 0 && FamilyContant.appContext != null) {
            minLevel = 10;
            minLevel = DatabaseInterface.getLogLevel();
        }
        return level >= (minLevel < 0 ? 10 : minLevel) && level <= Log.ASSERT;
    }

    public static boolean isValidLevel(int level) {
        return isLoggable(level);
    }

    public static void log(int level, String message) {
        if (isLoggable(level)) {
            Log.println(level, FamilyContant.LOG_TAG, String.valueOf(message));
        }
    }

    public static void Log(int level, String message) {
        log(level, message);
    }

    public static void write(int level, String message) {
        log(level, message);
    }

    public static void write(String message) {
        log(Log.DEBUG, message);
    }

    public static void filteredLog(int level, String message) {
        log(level, message);
    }

    public static void logToFile(int level, String message) {
        log(level, message);
    }

    public static void logDebug(String message) {
        log(Log.DEBUG, message);
    }

    public static void logError(String message) {
        log(Log.ERROR, message);
    }

    public static void logException(Throwable e) {
        log(Log.ERROR, Log.getStackTraceString(e));
    }

    public static void printException(Throwable e) {
        logException(e);
    }

    public static void recordException(Throwable e) {
        logException(e);
    }

    public static void writeStack(Throwable e) {
        logException(e);
    }

    public static void logStackTrace(Throwable e) {
        logException(e);
    }

    public static void stackTraceToString(Throwable e) {
        logException(e);
    }
}

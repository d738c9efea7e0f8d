package com.tencent.tmassistantbase.util;

import android.util.Log;

/**
 * The self-update SDK's log: log and info lines are written only while switched on (switchLog,
 * initDebug); errors are always written.
 */
public class DebugLog {
    private static volatile boolean sEnabled = false;

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void log(String tag, String msg) {
        if (sEnabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        if (sEnabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}

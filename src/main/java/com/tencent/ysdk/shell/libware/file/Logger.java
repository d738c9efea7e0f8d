/*
 * Static wrappers over android.util.Log. Each method picks a level and a tag, using DEFAULT_TAG
 * when none is passed. Each message goes through String.valueOf, so a null message logs as "null".
 */
package com.tencent.ysdk.shell.libware.file;

import android.util.Log;

/**
 * The SDK's logger: every line goes to android.util.Log, under "YSDK" unless a tag is given.
 */
public class Logger {
    public static final String DEFAULT_TAG = "YSDK";

    public static void d(String msg) {
        Log.d(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, Object obj) {
        Log.d(tag, String.valueOf(obj));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, Throwable t) {
        // The Throwable's string form becomes the message, and the Throwable itself is also
        // passed, so Log prints its stack trace too.
        Log.e(tag, String.valueOf(t), t);
    }
}

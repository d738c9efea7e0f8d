package com.tencent.tmassistantbase.util;

import android.util.Log;

/**
 * Plain info log of the network layer.
 */
public class TMLog {
    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}

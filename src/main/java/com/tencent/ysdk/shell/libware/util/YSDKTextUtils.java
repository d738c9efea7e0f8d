package com.tencent.ysdk.shell.libware.util;

public class YSDKTextUtils {
    /**
     * True for null, "" and the string "null".
     */
    public static boolean ckIsEmpty(String str) {
        return str == null || str.length() == 0 || "null".equals(str);
    }
}

/*
 * Formats the report arguments into one space-separated key=value line and logs it under LOG_TAG.
 * The three public entry points differ only in their defaults. The reportEventData overload
 * without a platform passes NO_PLATFORM and a null openid, and reportApiEventWithDeviceInfo fixes
 * the type to Default and extra to "". Each line also takes the next session sequence number, so
 * the numbering follows the order in which report is called.
 */
package com.tencent.ysdk.shell.module.stat;

import android.os.Build;

import com.tencent.ysdk.shell.framework.YSDKLifeCycle;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.module.stat.StatConstants.EventType;

import java.util.Map;

/**
 * Writes each report as one log line under the tag YSDK_STAT; that log is the analytics sink.
 */
public class StatHelper {
    private static final String LOG_TAG = "YSDK_STAT";
    /**
     * This sentinel drops both the platform and openid fields, so -1 cannot serve as a real
     * platform value.
     */
    private static final int NO_PLATFORM = -1;

    public static void reportEventData(String eventName, int ret, String msg,
                                       Map<String, String> params, long timeMillis,
                                       boolean hasDeviceInfo, EventType eventType, String extra) {
        report(eventName, ret, msg, NO_PLATFORM, null, params, timeMillis, hasDeviceInfo,
                eventType, extra);
    }

    public static void reportEventData(String eventName, int ret, String msg, int platform,
                                       String openId, Map<String, String> params,
                                       long timeMillis, boolean hasDeviceInfo,
                                       EventType eventType, String extra) {
        report(eventName, ret, msg, platform, openId, params, timeMillis, hasDeviceInfo,
                eventType, extra);
    }

    public static void reportApiEventWithDeviceInfo(String eventName, int ret, String msg,
                                                    int platform, String openId,
                                                    Map<String, String> params, long timeMillis,
                                                    boolean hasDeviceInfo) {
        report(eventName, ret, msg, platform, openId, params, timeMillis, hasDeviceInfo,
                EventType.Default, "");
    }

    private static void report(String eventName, int ret, String msg, int platform, String openId,
                               Map<String, String> params, long timeMillis,
                               boolean hasDeviceInfo, EventType eventType, String extra) {
        StringBuilder sb = new StringBuilder();
        sb.append("event=").append(eventName);
        sb.append(" ret=").append(ret);
        sb.append(" msg=").append(msg);
        // Example: platform 1 with openid "abc" adds " platform=1 openid=abc", and a null openid
        // prints as "null".
        if (platform != NO_PLATFORM) {
            sb.append(" platform=").append(platform);
            sb.append(" openid=").append(openId);
        }
        sb.append(" type=").append(eventType);
        sb.append(" time=").append(timeMillis);
        // The map prints through its toString, for example {duration=60}; a null map prints as
        // "null".
        sb.append(" params=").append(params);
        sb.append(" extra=").append(extra);
        if (hasDeviceInfo) {
            sb.append(" device=").append(Build.MANUFACTURER).append('/').append(Build.MODEL);
            sb.append(" os=").append(Build.VERSION.SDK_INT);
        }
        sb.append(" session=").append(YSDKLifeCycle.getSessionId());
        // Each call consumes one number from the shared counter, so seq orders the reports within
        // a session.
        sb.append(" seq=").append(StatCommonParam.nextSequenceId());
        Logger.d(LOG_TAG, sb.toString());
    }
}

package com.tencent.ysdk.shell.libware.device;

import android.content.Context;
import android.provider.Settings;

import com.tencent.ysdk.shell.framework.YSDKSystem;

public class DeviceUtils {
    /**
     * The device id the SDK sends: the ANDROID_ID of this app on this device.
     */
    public static String getQImei() {
        Context context = YSDKSystem.getInstance().getApplicationContext();
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

package com.tencent.ysdk.shell.module.launchgift;

import android.content.Intent;

import com.tencent.ysdk.shell.libware.file.Logger;

/**
 * Told of the intent of each started activity. The project has no launch gift to hand out, so it
 * logs.
 */
public class LaunchGiftInnerApi {
    private static final String LOG_TAG = "YSDK_LAUNCH_GIFT";

    public static void handleIntent(Intent intent) {
        Logger.d(LOG_TAG, "handleIntent " + intent);
    }
}

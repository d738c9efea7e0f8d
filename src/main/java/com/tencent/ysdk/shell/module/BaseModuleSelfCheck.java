/*
 * Static checks that module self-checks run against an activity's manifest entry. Each check
 * returns true when the entry passes. Otherwise it logs one line through printConfigErrorInfo and
 * returns false, leaving the caller to decide what follows.
 */
package com.tencent.ysdk.shell.module;

import android.content.pm.ActivityInfo;

import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.ui.res.Res;

/**
 * Shared checks of the modules' self-checks. Every problem is only logged, under YSDK_CHECK.
 */
public class BaseModuleSelfCheck {
    private static final String LOG_TAG = "YSDK_CHECK";
    /**
     * Mask of the three configChanges bits an activity must declare.
     */
    private static final int REQUIRED_CONFIG_CHANGES = ActivityInfo.CONFIG_ORIENTATION
            | ActivityInfo.CONFIG_SCREEN_SIZE | ActivityInfo.CONFIG_KEYBOARD_HIDDEN;

    public static void printConfigErrorInfo(String info) {
        Logger.e(LOG_TAG, "* YSDK配置错误: " + info);
    }

    /**
     * The activity must handle orientation, screen size and keyboard changes itself.
     */
    protected static boolean checkConfigChanges(ActivityInfo info, String activityName) {
        // Masking and then comparing with the whole mask requires all three bits. An entry with
        // only orientation|screenSize fails, while extra flags beyond these three still pass.
        if ((info.configChanges & REQUIRED_CONFIG_CHANGES) != REQUIRED_CONFIG_CHANGES) {
            printConfigErrorInfo("AndroidMainfest: " + activityName
                    + " android:configChanges must contain orientation|screenSize|keyboardHidden");
            return false;
        }
        return true;
    }

    protected static boolean checkScreenOrientation(ActivityInfo info, String activityName) {
        // UNSPECIFIED is the value an activity has when its manifest entry sets no orientation.
        if (info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            printConfigErrorInfo("AndroidMainfest: " + activityName
                    + " android:screenOrientation is not set");
            return false;
        }
        return true;
    }

    /**
     * The activity must use the SDK's dialog theme.
     */
    protected static boolean checkActivityTheme(ActivityInfo info, String activityName) {
        // Compares the activity's theme resource id with the id Res finds by name for the SDK
        // style in the app's package.
        if (info.getThemeResource() != Res.style("com_tencent_ysdk_dialog_theme")) {
            printConfigErrorInfo("AndroidMainfest: " + activityName
                    + " android:theme must be @style/com_tencent_ysdk_dialog_theme");
            return false;
        }
        return true;
    }
}

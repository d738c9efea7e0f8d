/*
 * Gives WeChat scan login a screen of its own: enterActivity launches it on top of the caller's
 * activity, and onCreate only logs and sets no content view.
 */
package com.tencent.ysdk.module.user.impl.wx.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.ysdk.shell.libware.file.Logger;

/**
 * The screen of WeChat scan login, started over the game's current activity.
 */
public class QRActivity extends Activity {
    private static final String LOG_TAG = "YSDK_LOGIN_WX";

    public static void enterActivity(Activity activity) {
        // Without an activity there is nothing to start from, so it logs and returns rather than
        // throwing.
        if (activity == null) {
            Logger.e(LOG_TAG, "QRActivity: no current activity to start from");
            return;
        }
        activity.startActivity(new Intent(activity, QRActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(LOG_TAG, "QRActivity onCreate");
    }
}

/*
 * Wraps QQ requests in Intents built by one helper, which fixes the target package and adds the
 * app id and the caller package. Login starts QQ with a plain startActivity. Both share calls go
 * through startActivityForResult with distinct request codes, so their results can be told apart.
 * Each public method logs and returns false only when no matching activity is found.
 */
package com.tencent.ysdk.shell.module.share.impl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.ysdk.shell.libware.file.Logger;

/**
 * Hands login and share requests to the QQ app with an explicit-package Intent. QQ answers a login
 * by starting the game's main activity with the wakeup extras (platformId=qq_m, openid, atoken,
 * ptoken, pfKey), and a share through onActivityResult.
 */
public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_LOGIN = QQ_PACKAGE + ".action.YSDK_LOGIN";
    public static final String ACTION_SHARE_QQ = QQ_PACKAGE + ".action.YSDK_SHARE_QQ";
    public static final String ACTION_SHARE_QZONE = QQ_PACKAGE + ".action.YSDK_SHARE_QZONE";
    /**
     * These codes come back as requestCode in the activity's onActivityResult and tell a QQ share
     * result from a QZone one.
     */
    public static final int REQUEST_SHARE_QQ = 10103;
    public static final int REQUEST_SHARE_QZONE = 10104;

    private final String mAppId;

    public Tencent(String appId) {
        mAppId = appId;
    }

    public boolean login(Activity activity, String scope) {
        Intent intent = newIntent(activity, ACTION_LOGIN);
        intent.putExtra("scope", scope);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.e("YSDK_QQ", "QQ is not installed");
            return false;
        }
    }

    public boolean shareToQQ(Activity activity, Bundle params) {
        return share(activity, ACTION_SHARE_QQ, params, REQUEST_SHARE_QQ);
    }

    public boolean shareToQzone(Activity activity, Bundle params) {
        return share(activity, ACTION_SHARE_QZONE, params, REQUEST_SHARE_QZONE);
    }

    private boolean share(Activity activity, String action, Bundle params, int requestCode) {
        Intent intent = newIntent(activity, action);
        intent.putExtras(params);
        try {
            // startActivityForResult needs an Activity, which is why the share path takes an
            // Activity rather than a plain Context.
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.e("YSDK_QQ", "QQ is not installed");
            return false;
        }
    }

    private Intent newIntent(Activity activity, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(QQ_PACKAGE);
        intent.putExtra("appid", mAppId);
        intent.putExtra("caller", activity.getPackageName());
        return intent;
    }
}

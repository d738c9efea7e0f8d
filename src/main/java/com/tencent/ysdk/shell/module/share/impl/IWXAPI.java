/*
 * Builds one explicit Intent per request and starts it from the stored context. The Intent carries
 * the app id, the caller package, the request type and a transaction tag on top of the
 * request-specific extras. Auth requests add only a scope, while share requests supply their own
 * Bundle.
 */
package com.tencent.ysdk.shell.module.share.impl;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.ysdk.shell.libware.file.Logger;

/**
 * Hands login and share requests to the WeChat app with an explicit-package Intent. WeChat answers
 * by starting YSDKWXEntryActivity with wx_callback, wx_transaction and wx_errCode extras.
 */
public class IWXAPI
{
    public static final String WX_PACKAGE = "com.tencent.mm";
    /**
     * The action string is derived from the package name, so changing WX_PACKAGE also changes the
     * action that WeChat must answer to.
     */
    public static final String ACTION_REQUEST = WX_PACKAGE + ".action.YSDK_REQUEST";
    public static final String REQ_AUTH = "auth";
    public static final String REQ_SHARE = "share";
    public static final int SCENE_SESSION = 0;
    public static final int SCENE_TIMELINE = 1;

    private final Context mContext;
    private final String mAppId;

    public IWXAPI(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    public boolean sendAuthReq(String scope, String transaction) {
        Bundle req = new Bundle();
        req.putString("wx_scope", scope);
        return sendReq(REQ_AUTH, transaction, req);
    }

    /**
     * Starts WeChat with the request; false when WeChat is not installed.
     */
    public boolean sendReq(String type, String transaction, Bundle req) {
        Intent intent = new Intent(ACTION_REQUEST);
        intent.setPackage(WX_PACKAGE);
        // NEW_TASK is needed because the context may not be an Activity, and Android requires this
        // flag to start an activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request extras go in first, so the fixed wx_* keys written after them override any key
        // of the same name in req.
        intent.putExtras(req);
        intent.putExtra("wx_app_id", mAppId);
        intent.putExtra("wx_caller", mContext.getPackageName());
        intent.putExtra("wx_req_type", type);
        intent.putExtra("wx_transaction", transaction);
        try {
            mContext.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.e("YSDK_WX", "WeChat is not installed");
            return false;
        }
    }
}

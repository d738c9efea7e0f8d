package com.tencent.ysdk.shell.module.user.impl.freelogin;

import android.content.Intent;

import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.module.user.UserApi;
import com.tencent.ysdk.shell.module.user.impl.wx.WXUserModule;

import org.json.JSONObject;

/**
 * Free login of a cloud session: the login info the pipe event hands over is turned, on the next
 * main-activity resume, into the wakeup intent its platform would send, and handed to UserApi.
 * Login info JSON: {"platform": "qq", "openid", "access_token", "pay_token", "pf_key"} for QQ,
 * {"platform": "wx", "openid", "code"} for WX.
 */
public class FreeLoginUserApiImpl {
    private static final String LOG_TAG = "YSDK_FREE_LOGIN";
    private static volatile FreeLoginUserApiImpl instance;

    private volatile String mLoginInfo;
    private volatile boolean mHasLogin = false;

    private FreeLoginUserApiImpl() {
    }

    public static FreeLoginUserApiImpl getInstance() {
        if (instance == null) {
            synchronized (FreeLoginUserApiImpl.class) {
                if (instance == null) {
                    instance = new FreeLoginUserApiImpl();
                }
            }
        }
        return instance;
    }

    public void setLoginInfo(String loginInfo) {
        Logger.d(LOG_TAG, "setLoginInfo");
        mLoginInfo = loginInfo;
    }

    public boolean isHasLogin() {
        return mHasLogin;
    }

    /**
     * Runs on each main-activity resume; the kept login info is used once.
     */
    public void checkLogin() {
        String loginInfo = mLoginInfo;
        if (loginInfo == null) {
            return;
        }
        mLoginInfo = null;
        Intent intent = new Intent();
        try {
            JSONObject json = new JSONObject(loginInfo);
            String platform = json.optString("platform");
            if ("qq".equals(platform)) {
                intent.putExtra("platformId", "qq_m");
                intent.putExtra("openid", json.optString("openid"));
                intent.putExtra("atoken", json.optString("access_token"));
                intent.putExtra("ptoken", json.optString("pay_token"));
                intent.putExtra("pfKey", json.optString("pf_key"));
            } else if ("wx".equals(platform)) {
                intent.putExtra("wx_callback", "onResp");
                intent.putExtra("wx_transaction", WXUserModule.WX_LOGIN_TRANSACTION);
                intent.putExtra("wx_openId", json.optString("openid"));
                intent.putExtra("wx_code", json.optString("code"));
            } else {
                Logger.e(LOG_TAG, "unknown free login platform: " + platform);
                return;
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, e);
            return;
        }
        Logger.d(LOG_TAG, "free login");
        mHasLogin = true;
        UserApi.getInstance().handleIntent(intent);
    }
}

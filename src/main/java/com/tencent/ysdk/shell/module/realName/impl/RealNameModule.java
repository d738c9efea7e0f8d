/*
 * Runs real-name registration in two stages on two looper threads. showRegisterPage stores the
 * login platform, openid, token, nickname and a login-side listener. The UI looper then either
 * opens the registration activity, or reports a result to that listener on the background looper
 * when the config switch is on or the activity cannot be started. registerRealName hands request
 * parameters to the background looper, which fills in the stored openid, platform and token and
 * sends the server request. The response becomes a BaseRet that reaches the UI-side listener on
 * the UI looper. init must run first, because it creates both handlers.
 */
package com.tencent.ysdk.shell.module.realName.impl;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.ysdk.framework.common.BaseRet;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.config.Config;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.framework.request.YSDKServer;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.util.YSDKTextUtils;
import com.tencent.ysdk.shell.module.Module;
import com.tencent.ysdk.shell.module.realName.RealNameInnerListener;
import com.tencent.ysdk.shell.module.realName.RealNameInterface;
import com.tencent.ysdk.shell.module.realName.impl.request.RegisterRealNameRequest;
import com.tencent.ysdk.shell.module.realName.impl.request.RegisterRealNameRequestPara;
import com.tencent.ysdk.shell.module.realName.impl.request.RegisterRealNameResponse;

/**
 * Showing the page and notifying the page are handled on the UI looper, registering and notifying
 * the login module on the background looper.
 */
public class RealNameModule extends Module implements RealNameInterface {
    /**
     * Message codes shared by the two handlers. Codes 1 and 3 are handled only by the UI handler,
     * and 2 and 4 only by the background handler. A code sent to the other handler falls to its
     * default case and is dropped.
     */
    private static final int MSG_REAL_NAME_NOTIFY_RESULT_TO_LOGIN_MODULE = 4;
    private static final int MSG_REAL_NAME_NOTIFY_RESULT_TO_UI = 3;
    private static final int MSG_REAL_NAME_REGISTER_REAL_NAME = 2;
    private static final int MSG_REAL_NAME_SHOW_REGISTER = 1;
    /**
     * Session values written by showRegisterPage and copied into each registration request. The
     * strings start empty and the platform starts null, so a request sent before showRegisterPage
     * carries those values.
     */
    private String mATK;
    /**
     * Receives the skip or launch-failure result from showRegisterPageAsync. Each showRegisterPage
     * call replaces it.
     */
    private RealNameInnerListener mMaoYangRealNameInnerListener = null;
    private ePlatform mLoginPlatForm = null;
    private Handler mUiHandler = null;
    private Handler mBGHandler = null;
    /**
     * Receives the mapped server response. registerRealName replaces it even when its request is
     * null.
     */
    private RealNameInnerListener mUiRealNameInnerListener = null;
    private String mOpenId;
    private String mNickName;

    public RealNameModule() {
        this.mATK = "";
        this.mOpenId = "";
        this.mNickName = "";
        this.name = "realName";
    }

    /**
     * Falls back to ePlatform.None until showRegisterPage has stored a platform.
     */
    public ePlatform getUserLoginPltform() {
        if (this.mLoginPlatForm != null) {
            return this.mLoginPlatForm;
        }
        Logger.d("YSDK_RealName", "mLoginPlatForm  is null");
        return ePlatform.None;
    }

    /**
     * Returns "" whenever ckIsEmpty is true for the stored nickname, so callers never see the raw
     * stored value in that case.
     */
    public String getUserNickname() {
        if (!YSDKTextUtils.ckIsEmpty(this.mNickName)) {
            return this.mNickName;
        }
        Logger.d("YSDK_RealName", "mNickName  is null");
        return "";
    }

    public void init() {
        super.init();
        Logger.d("YSDK_RealName", "RealNameModule init start");
        // Looper 0 is used for UI work and looper 1 for background work. Every show, register and
        // notify call posts to one of these handlers, so init has to come first.
        this.mUiHandler = new HandlerInUI(YSDKSystem.getInstance().getLooper(0));
        this.mBGHandler = new HandlerInBG(YSDKSystem.getInstance().getLooper(1));
        Logger.d("YSDK_RealName", "RealNameModule init end");
    }

    /**
     * Posts the result to the UI looper, so the UI listener runs on that thread and not on
     * whatever thread delivered the response.
     */
    private void notifyRegisterResultToUi(BaseRet ret) {
        Message newMsg = new Message();
        newMsg.what = MSG_REAL_NAME_NOTIFY_RESULT_TO_UI;
        newMsg.obj = ret;
        this.mUiHandler.sendMessage(newMsg);
    }

    private void notifyRegisterResultToUiAsync(BaseRet ret) {
        Logger.d("YSDK_RealName", "notifyRegisterResultToUiAsync");
        // A null result is dropped without a log. A missing listener is only logged, and the
        // result is lost.
        if (ret != null) {
            Logger.d("YSDK_RealName", ret.toString());
            if (this.mUiRealNameInnerListener != null) {
                Logger.d("YSDK_RealName", "mUiRealNameInnerListener OnRegisterRealNameNotify");
                this.mUiRealNameInnerListener.OnRegisterRealNameNotify(ret);
                return;
            }
            Logger.e("YSDK_RealName", "mUiRealNameInnerListener is null");
        }
    }

    /**
     * Public entry for the login-side result. It switches to the background looper before the
     * listener is called.
     */
    public void notifyRegisterRealNameToLoginModule(BaseRet ret) {
        Message newMsg = new Message();
        newMsg.what = MSG_REAL_NAME_NOTIFY_RESULT_TO_LOGIN_MODULE;
        newMsg.obj = ret;
        this.mBGHandler.sendMessage(newMsg);
    }

    public void notifyRegisterRealNameToLoginModuleAsync(BaseRet ret) {
        Logger.d("YSDK_RealName", "notifyRegisterRealNameToLoginModule");
        if (ret != null) {
            Logger.d("YSDK_RealName", ret.toString());
            if (this.mMaoYangRealNameInnerListener != null) {
                Logger.d("YSDK_RealName", "mMaoYangRealNameInnerListener OnRegisterRealNameNotify");
                this.mMaoYangRealNameInnerListener.OnRegisterRealNameNotify(ret);
                return;
            }
            Logger.e("YSDK_RealName", "mMaoYangRealNameInnerListener is null");
        }
    }

    public void showRegisterPage(ePlatform platform, String openid, String atk, String nickname, RealNameInnerListener realnameListener) {
        Logger.d("YSDK_RealName", "platform:" + platform);
        Logger.d("YSDK_RealName", "openid:" + openid);
        Logger.d("YSDK_RealName", "nickName:" + nickname);
        // These fields are written on the caller's thread before the message is posted, and the
        // handlers read them later. A second call overwrites the session and listener of the
        // first.
        this.mLoginPlatForm = platform;
        this.mOpenId = openid;
        this.mATK = atk;
        this.mNickName = nickname;
        this.mMaoYangRealNameInnerListener = realnameListener;
        Message newMsg = new Message();
        newMsg.what = MSG_REAL_NAME_SHOW_REGISTER;
        this.mUiHandler.sendMessage(newMsg);
    }

    public void showRegisterPageAsync() {
        BaseRet ret;
        String msg;
        // When the switch reads true, the page is skipped and success (ret 0, flag 0) is reported.
        // With the default false, the page is shown.
        boolean isSkipRealName = Config.isSwitchEnabled("YSDK_REAL_NAME_SWITCH", false);
        Logger.d("YSDK_RealName", "isSkipRealName:" + isSkipRealName);
        if (isSkipRealName) {
            ret = new BaseRet();
            ret.ret = 0;
            ret.flag = 0;
            msg = "app skip real name auth ";
        } else {
            Intent intent = new Intent();
            intent.setClass(YSDKSystem.getInstance().getActivity(), RegisterRealNameActivity.class);
            try {
                // After a successful start the method returns, and nothing is reported to the
                // login-side listener from here.
                YSDKSystem.getInstance().getActivity().startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Logger.d("YSDK_RealName", e.toString());
                ret = new BaseRet();
                ret.ret = 1;
                // If the activity cannot be started, the method reports ret 1 with flag 3101, and
                // the exception text becomes the message.
                ret.flag = 3101;
                msg = "ActivityNotFoundException e " + e.toString();
            }
        }
        ret.msg = msg;
        // The skip result and the launch-failure result both reach the login-side listener through
        // the background looper.
        notifyRegisterRealNameToLoginModule(ret);
    }

    public void registerRealName(RegisterRealNameRequestPara req, RealNameInnerListener realnameListener) {
        Logger.d("YSDK_RealName", "registerRealName");
        // The listener is stored before the null check, so it replaces the previous one even when
        // no request is sent.
        this.mUiRealNameInnerListener = realnameListener;
        if (req != null) {
            Message newMsg = new Message();
            newMsg.what = MSG_REAL_NAME_REGISTER_REAL_NAME;
            newMsg.obj = req;
            this.mBGHandler.sendMessage(newMsg);
        }
    }

    public void registerRealNameAsync(RegisterRealNameRequestPara req) {
        Logger.d("YSDK_RealName", "registerRealNameAsync");
        RegisterRealNameResponesHandler handler = new RegisterRealNameResponesHandler();
        handler.registerRealNameRequestPara = req;
        // Overwrites the identity fields in the caller's object with the values saved by
        // showRegisterPage. req and the handler's field are the same object, so the request built
        // below carries these values.
        handler.registerRealNameRequestPara.open_id = this.mOpenId;
        handler.registerRealNameRequestPara.platform = this.mLoginPlatForm;
        handler.registerRealNameRequestPara.access_token = this.mATK;
        YSDKServer.getInstance().doRequest(new RegisterRealNameRequest(req, handler));
    }

    /**
     * Maps the server response into a BaseRet. Flag 0 gives ret 0, and any other flag gives ret 1.
     * For example, flag 5 gives ret 1 with flag 5 kept.
     */
    private class RegisterRealNameResponesHandler implements HttpResponseHandler<RegisterRealNameResponse> {
        protected RegisterRealNameRequestPara registerRealNameRequestPara;

        private RegisterRealNameResponesHandler() {
            this.registerRealNameRequestPara = null;
        }

        public void onResponse(RegisterRealNameResponse response) {
            Logger.d(response.toString());
            // Checked here and again in notifyRegisterResultToUiAsync. With no listener, the
            // response is only logged.
            if (RealNameModule.this.mUiRealNameInnerListener != null) {
                BaseRet ret = new BaseRet();
                ret.ret = response.flag == 0 ? 0 : 1;
                ret.flag = response.flag;
                ret.msg = response.msg;
                RealNameModule.this.notifyRegisterResultToUi(ret);
                return;
            }
            Logger.e("mUiRealNameInnerListener is null");
        }
    }

    /**
     * Handles codes 1 and 3 on the UI looper. A code-3 message whose obj is not a BaseRet is
     * logged and dropped.
     */
    private class HandlerInUI extends Handler {
        public HandlerInUI(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REAL_NAME_SHOW_REGISTER:
                    Logger.d("YSDK_RealName", "showRegisterPageAsync");
                    RealNameModule.this.showRegisterPageAsync();
                    return;
                case MSG_REAL_NAME_NOTIFY_RESULT_TO_UI:
                    if (msg.obj instanceof BaseRet) {
                        Logger.d("YSDK_RealName", "notifyRegisterResultToUiAsync");
                        RealNameModule.this.notifyRegisterResultToUiAsync((BaseRet) msg.obj);
                        return;
                    }
                    Logger.e("YSDK_RealName", "notifyRegisterResultToUiAsync is bad");
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Handles codes 2 and 4 on the background looper. The instanceof checks also reject a null
     * obj, so such messages are logged and dropped.
     */
    private class HandlerInBG extends Handler {
        public HandlerInBG(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REAL_NAME_REGISTER_REAL_NAME:
                    if (msg.obj instanceof RegisterRealNameRequestPara) {
                        Logger.d("YSDK_RealName", "registerRealNameAsync");
                        RealNameModule.this.registerRealNameAsync((RegisterRealNameRequestPara) msg.obj);
                        return;
                    }
                    Logger.e("YSDK_RealName", "RegisterRealNameRequestPara is bad , not instanceof RegisterRealNameRequestPara");
                    return;
                case MSG_REAL_NAME_NOTIFY_RESULT_TO_LOGIN_MODULE:
                    if (msg.obj instanceof BaseRet) {
                        Logger.d("YSDK_RealName", "notifyRegisterRealNameToLoginModuleAsync");
                        RealNameModule.this.notifyRegisterRealNameToLoginModuleAsync((BaseRet) msg.obj);
                        return;
                    }
                    Logger.e("YSDK_RealName", "notifyRegisterRealNameToLoginModuleAsync is bad");
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Runs the manifest and class checks for the registration activity.
     */
    protected void selfCheck() {
        RealNameModuleSelfCheck.checkSDKConfig();
    }
}

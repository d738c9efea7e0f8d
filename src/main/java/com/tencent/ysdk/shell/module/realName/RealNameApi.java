package com.tencent.ysdk.shell.module.realName;

import com.tencent.ysdk.framework.common.BaseRet;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.module.Module;
import com.tencent.ysdk.shell.module.ModuleManager;
import com.tencent.ysdk.shell.module.realName.impl.request.RegisterRealNameRequestPara;

/**
 * Front for the "realName" module. Every call is forwarded to it; the module is looked up on each
 * call. When it is missing, or is not a RealNameInterface, the call is logged and does nothing
 * (the getters return ePlatform.None and "").
 */
public class RealNameApi {
    private static final String LOG_TAG = "YSDK_RealName";
    private static volatile RealNameApi instance;

    private RealNameApi() {
    }

    public static RealNameApi getInstance() {
        if (instance == null) {
            synchronized (RealNameApi.class) {
                if (instance == null) {
                    instance = new RealNameApi();
                }
            }
        }
        return instance;
    }

    private RealNameInterface getRealNameModule() {
        Module module = ModuleManager.getInstance().getModuleByName("realName");
        if (module instanceof RealNameInterface) {
            return (RealNameInterface) module;
        }
        Logger.e(LOG_TAG, "realName module is bad");
        return null;
    }

    /**
     * Opens the register page for this login; the outcome goes to listener.
     */
    public void showRegisterPage(ePlatform platform, String openId, String accessToken, String nickName, RealNameInnerListener listener) {
        RealNameInterface module = getRealNameModule();
        if (module != null) {
            module.showRegisterPage(platform, openId, accessToken, nickName, listener);
        }
    }

    /**
     * Sends the form to the server; the server's answer goes to listener on the UI looper.
     */
    public void registerRealName(RegisterRealNameRequestPara para, RealNameInnerListener listener) {
        RealNameInterface module = getRealNameModule();
        if (module != null) {
            module.registerRealName(para, listener);
        }
    }

    /**
     * Hands the page's final outcome to the login module that opened it.
     */
    public void notifyRegisterRealName(BaseRet ret) {
        RealNameInterface module = getRealNameModule();
        if (module != null) {
            module.notifyRegisterRealNameToLoginModule(ret);
        }
    }

    public ePlatform getUserLoginPltform() {
        RealNameInterface module = getRealNameModule();
        return module != null ? module.getUserLoginPltform() : ePlatform.None;
    }

    public String getUserNickname() {
        RealNameInterface module = getRealNameModule();
        return module != null ? module.getUserNickname() : "";
    }
}

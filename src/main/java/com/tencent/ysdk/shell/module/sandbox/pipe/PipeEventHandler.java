/*
 * Routes numbered pipe events to sandbox and login handlers by event code, logs each one, and
 * always returns null to the caller. Code 1 hands the params to the sandbox marking handler, 16
 * stores session data and login info for free login, 302 is only logged, and 402 starts a QQ
 * login. Any other code is just logged.
 */
package com.tencent.ysdk.shell.module.sandbox.pipe;

import android.text.TextUtils;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.module.sandbox.SandboxConfig;
import com.tencent.ysdk.shell.module.sandbox.SandboxLoginHandler;
import com.tencent.ysdk.shell.module.user.UserApi;
import com.tencent.ysdk.shell.module.user.impl.freelogin.FreeLoginUserApiImpl;

import java.util.Map;

public class PipeEventHandler {

    private static final String TAG = "pipe_handler";

    /**
     * The checks are separate ifs rather than else-ifs, but each tests a different value, so at
     * most one branch runs per call. eventParams is dereferenced here only for code 16.
     */
    public static Map dispatchEvent(int eventCode, Map eventParams) {
        Logger.d(TAG, "dispatchEvent: " + eventCode);
        // EVENT_MARK_SANDBOX
        if (eventCode == 1) {
            Logger.d(TAG, "handle EVENT_MARK_SANDBOX event");
             SandboxLoginHandler.handleMarkSandbox(eventParams);
        }

        // EVENT_FREE_LOGIN
        if (eventCode == 16) {
            Logger.d(TAG, "handle EVENT_FREE_LOGIN event");
            String loginInfo = (String)eventParams.get("loginInfo");
            String sessionType = (String) eventParams.get("sessionType");
            String sessionID = (String) eventParams.get("sessionId");

            // Session type and id are stored before the loginInfo check, so they are kept even
            // when loginInfo is missing or empty.
            SandboxConfig.setSessionType(sessionType);
            SandboxConfig.setSessionId(sessionID);

            if(TextUtils.isEmpty(loginInfo)) {
                Logger.e(TAG, "loginInfo is null");
            } else {
                FreeLoginUserApiImpl.getInstance().setLoginInfo(loginInfo);
            }
        }

        // EVENT_PAY_CALLBACK
        if (eventCode == 302) {
            Logger.d(TAG, "handle EVENT_PAY_CALLBACK event");
        }

        // EVENT_PLUGIN_QQ_LOGIN
        if (eventCode == 402) {
            Logger.d(TAG, "handle EVENT_PLUGIN_QQ_LOGIN event");
            UserApi.getInstance().login(ePlatform.QQ);
        }
        return null;
    }

}

package com.tencent.ysdk.shell.module.antiaddiction.listener;

import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;

/**
 * How a login module finishes a login that AntiAddictionApi took over. Exactly one of these is
 * called per take-over.
 */
public interface LoginAntiAddictCallBack {
    /** The instruction was shown; the login completes. */
    void onExecuteInstruction(AntiAddictRet ret);

    /** The player chose to register first; the login ends unfinished. */
    void onRegisterRealName();

    /** The re-check did not allow a visitor login; the login fails. */
    void onRealNameCheckFailed();

    /** The player chose to play as visitor; check the token again with this visitor switch. */
    void onRequestLogin(int visitorSwitch);

    /** The re-check allowed a visitor login; the login completes. */
    void onVisitorLogin();
}

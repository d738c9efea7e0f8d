/*
 * Contract that RealNameApi forwards to. Outcomes reach callers through a RealNameInnerListener,
 * and the final result goes back to the login module through notifyRegisterRealNameToLoginModule.
 */
package com.tencent.ysdk.shell.module.realName;

import com.tencent.ysdk.framework.common.BaseRet;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.shell.module.realName.impl.request.RegisterRealNameRequestPara;

/**
 * What the "realName" module offers to RealNameApi.
 */
public interface RealNameInterface {
    void showRegisterPage(ePlatform platform, String openid, String atk, String nickname, RealNameInnerListener realnameListener);

    void registerRealName(RegisterRealNameRequestPara req, RealNameInnerListener realnameListener);

    void notifyRegisterRealNameToLoginModule(BaseRet ret);

    ePlatform getUserLoginPltform();

    String getUserNickname();
}

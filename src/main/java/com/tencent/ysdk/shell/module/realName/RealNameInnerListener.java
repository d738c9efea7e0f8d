package com.tencent.ysdk.shell.module.realName;

import com.tencent.ysdk.framework.common.BaseRet;

/**
 * Gets the outcome of a real-name registration: ret 0 / flag 0 on success, ret 1 with the case's
 * flag otherwise (3101 when the user left the page).
 */
public interface RealNameInnerListener {
    void OnRegisterRealNameNotify(BaseRet ret);
}

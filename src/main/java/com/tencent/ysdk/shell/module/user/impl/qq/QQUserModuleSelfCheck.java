/*
 * Checks that the QQ app id held by YSDKSystem is set. When ckIsEmpty reports it empty, it prints
 * a configuration error through the base self-check that names the ysdkconf.ini key.
 */
package com.tencent.ysdk.shell.module.user.impl.qq;

import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.libware.util.YSDKTextUtils;
import com.tencent.ysdk.shell.module.BaseModuleSelfCheck;

public class QQUserModuleSelfCheck extends BaseModuleSelfCheck {
    /**
     * QQ login needs the game's QQ app id.
     */
    protected static void checkSDKConfig() {
        if (YSDKTextUtils.ckIsEmpty(YSDKSystem.getInstance().getQQAppId())) {
            printConfigErrorInfo("ysdkconf.ini: QQ_APP_ID is not set");
        }
    }
}

/*
 * Checks that WX_APP_ID, read from the config with an empty default, is set. When the key is
 * missing or empty, it prints a configuration error naming the ini key.
 */
package com.tencent.ysdk.shell.module.user.impl.wx;

import com.tencent.ysdk.shell.framework.config.Config;
import com.tencent.ysdk.shell.libware.util.YSDKTextUtils;
import com.tencent.ysdk.shell.module.BaseModuleSelfCheck;

public class WXUserModuleSelfCheck extends BaseModuleSelfCheck {
    /**
     * WeChat login needs the game's WeChat app id.
     */
    protected static void checkSDKConfig() {
        if (YSDKTextUtils.ckIsEmpty(Config.readConfig("WX_APP_ID", ""))) {
            printConfigErrorInfo("ysdkconf.ini: WX_APP_ID is not set");
        }
    }
}

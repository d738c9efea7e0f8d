/*
 * Checks that the real-name registration activity exists as a class and is declared in the app
 * manifest. It then checks the activity's configChanges, screen orientation and theme using the
 * base-class helpers. A failed configChanges or theme check, or a missing manifest entry, logs
 * setup tips.
 */
package com.tencent.ysdk.shell.module.realName.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.module.BaseModuleSelfCheck;

public class RealNameModuleSelfCheck extends BaseModuleSelfCheck {
    /**
     * Logs the given key through the base error printer, then the general tips.
     */
    private static void printRealNameConfigError(String key) {
        printConfigErrorInfo(key);
        showRealNameConfigTips();
    }

    private static void showRealNameConfigTips() {
        Logger.e("YSDK_CHECK", "* 注意：YSDK配置检测模块检测到您实名接入相关配置错误,请通过下面的链接检查确认：");
        Logger.e("YSDK_CHECK", "* http://wiki.open.qq.com/wiki/%E5%BE%AE%E4%BF%A1%E4%B8%8E%E6%89%8BQ%E6%8E%A5%E5%85%A5#3.3_.E5.AE.9E.E5.90.8D.E5.88.B6.E6.8E.A5.E5.85.A5AndroidMainfest.E4.BF.AE.E6.94.B9");
    }

    protected static void checkSDKConfig() {
        Context context = YSDKSystem.getInstance().getApplicationContext();
        String packageName = context.getPackageName();
        try {
            // This lookup runs first. If the activity class is absent, the check ends with only a
            // stack trace, and the manifest is never queried.
            Class.forName("com.tencent.ysdk.shell.module.realName.impl.RegisterRealNameActivity");
            // NameNotFoundException from this lookup means the activity is not declared in the
            // manifest. The catch below reports that case.
            ActivityInfo info = context.getPackageManager().getActivityInfo(new ComponentName(packageName, "com.tencent.ysdk.shell.module.realName.impl.RegisterRealNameActivity"), PackageManager.GET_META_DATA);
            if (!checkConfigChanges(info, "com.tencent.ysdk.shell.module.realName.impl.RegisterRealNameActivity")) {
                showRealNameConfigTips();
            }
            // Unlike the two checks around it, no tips are logged from here based on this result.
            checkScreenOrientation(info, "com.tencent.ysdk.shell.module.realName.impl.RegisterRealNameActivity");
            if (!checkActivityTheme(info, "com.tencent.ysdk.shell.module.realName.impl.RegisterRealNameActivity")) {
                showRealNameConfigTips();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            printRealNameConfigError("AndroidMainfest: Lack of activity: com.tencent.ysdk.shell.module.realName.impl.RegisterRealNameActivity");
        } catch (ClassNotFoundException e2) {
            e2.printStackTrace();
        }
    }
}

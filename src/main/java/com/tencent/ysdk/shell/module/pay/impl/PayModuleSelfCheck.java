/*
 * Pay-specific self-check helpers built on BaseModuleSelfCheck's logging. One reads the
 * permissions the app's own package requests, the other checks the offer id YSDKSystem holds. Both
 * only log and return nothing.
 */
package com.tencent.ysdk.shell.module.pay.impl;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.libware.util.YSDKTextUtils;
import com.tencent.ysdk.shell.module.BaseModuleSelfCheck;

import java.util.Arrays;

public class PayModuleSelfCheck extends BaseModuleSelfCheck {
    /**
     * Pay talks to the network, so the manifest must ask for INTERNET.
     */
    protected static void checkPermission() {
        Context context = YSDKSystem.getInstance().getApplicationContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests no permissions, and that
            // counts as missing INTERNET.
            if (info.requestedPermissions == null
                    || !Arrays.asList(info.requestedPermissions).contains(Manifest.permission.INTERNET)) {
                printConfigErrorInfo("AndroidMainfest: Lack of permission: " + Manifest.permission.INTERNET);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup uses the app's own package name; a NameNotFoundException is only printed,
            // with no config message.
            e.printStackTrace();
        }
    }

    protected static void checkSDKConfig() {
        // ckIsEmpty also treats the literal string "null" as unset.
        if (YSDKTextUtils.ckIsEmpty(YSDKSystem.getInstance().getOfferId())) {
            printConfigErrorInfo("ysdkconf.ini: OFFER_ID is not set");
        }
    }
}

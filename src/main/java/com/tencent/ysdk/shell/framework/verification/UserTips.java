/*
 * Each tip method hands a fixed text to showToast, which can be called from any thread because it
 * posts the Toast to the main looper.
 */
package com.tencent.ysdk.shell.framework.verification;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.tencent.ysdk.shell.framework.YSDKSystem;

/**
 * Short toasts that tell the player about the SDK's state, shown on the main looper.
 */
public class UserTips {
    public static void showMidasYSDKActivityIsNullError() {
        showToast("支付失败：游戏界面不可用，请返回游戏后重试");
    }

    public static void showRechargeTips() {
        showToast("正在进入支付，请稍候");
    }

    private static void showToast(final String text) {
        // The context is read at call time, so YSDKSystem's application context must be set before
        // a tip is shown.
        final Context context = YSDKSystem.getInstance().getApplicationContext();
        new Handler(YSDKSystem.getInstance().getLooper(0)).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

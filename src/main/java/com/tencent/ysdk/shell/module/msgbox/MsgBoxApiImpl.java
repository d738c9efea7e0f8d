/*
 * One eagerly created instance. showMsgBoxObj logs the item, then posts the dialog work to the
 * looper YSDKSystem returns for 0. The current activity is read when that work runs, not when the
 * method is called.
 */
package com.tencent.ysdk.shell.module.msgbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;

import com.tencent.ysdk.module.msgbox.MsgItem;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.libware.file.Logger;

/**
 * Shows a MsgItem as a dialog over the current activity, on the main looper.
 */
public class MsgBoxApiImpl {
    private static final String LOG_TAG = "YSDK_MSGBOX";
    private static final MsgBoxApiImpl sInstance = new MsgBoxApiImpl();

    private MsgBoxApiImpl() {
    }

    public static MsgBoxApiImpl getInstance() {
        return sInstance;
    }

    public void showMsgBoxObj(final MsgItem item) {
        Logger.d(LOG_TAG, "showMsgBoxObj type " + item.getMessageType() + ": " + item.getText());
        // Posting lets the method return before the dialog appears, and Handler.post may be called
        // from any thread.
        new Handler(YSDKSystem.getInstance().getLooper(0)).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = YSDKSystem.getInstance().getActivity();
                // A missing or finishing activity drops the message after logging; nothing is kept
                // for later.
                if (activity == null || activity.isFinishing()) {
                    Logger.e(LOG_TAG, "no activity to show the message on");
                    return;
                }
                // The OK button has no listener, so pressing it only closes the dialog.
                new AlertDialog.Builder(activity)
                        .setMessage(item.getText())
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}

package com.tencent.ysdk.shell.module.user.impl;

import android.os.SystemClock;

import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.shell.framework.timertask.BaseTask;
import com.tencent.ysdk.shell.module.stat.StatConstants.EventType;
import com.tencent.ysdk.shell.module.stat.StatHelper;
import com.tencent.ysdk.shell.module.user.UserApi;

import java.util.HashMap;

/**
 * Added when the app comes to the foreground and removed when it leaves: each run reports the play
 * time since the previous run (or since it was added) for the logged-in user.
 */
public class UserDurationTask extends BaseTask {
    private static final String TASK_NAME = "YSDKDuration";
    private static final long INTERVAL_SECONDS = 60;
    private long mLastTime = SystemClock.elapsedRealtime();

    public UserDurationTask() {
        super(TASK_NAME, INTERVAL_SECONDS);
    }

    @Override
    public void run() {
        long now = SystemClock.elapsedRealtime();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("duration", String.valueOf((now - mLastTime) / 1000));
        mLastTime = now;
        UserLoginRet loginRet = UserApi.getInstance().getLoginRecord();
        StatHelper.reportEventData("YSDK_User_Duration", 0, "user duration", loginRet.platform,
                loginRet.open_id, params, System.currentTimeMillis(), false, EventType.Default, "");
    }
}

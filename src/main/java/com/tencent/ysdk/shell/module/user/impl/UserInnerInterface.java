package com.tencent.ysdk.shell.module.user.impl;

import android.content.Intent;

import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationListener;
import com.tencent.ysdk.module.user.WakeupRet;

/**
 * What each user module (QQ, WX) offers UserApi.
 */
public interface UserInnerInterface {
    void login();

    void loginWithMemory();

    void loginWithLocalRecord(boolean isAuto);

    void loginWithLaunchRecord();

    UserLoginRet getLoginRecord();

    /** The record kept from the last wakeup intent, null when there is none. */
    UserLoginRet getLaunchRecord();

    void queryUserInfo(UserRelationListener listener);

    void logout();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void setUserListener(UserListener listener);

    Object getPlatformObject();

    /** A WakeupRet when the intent is this platform's wakeup or callback, else null. */
    WakeupRet handleIntent(Intent intent);
}

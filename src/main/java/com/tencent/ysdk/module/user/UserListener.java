package com.tencent.ysdk.module.user;

/**
 * The game's listener for login results, wakeups and user-info answers.
 */
public interface UserListener {
    void OnLoginNotify(UserLoginRet ret);

    void OnWakeupNotify(WakeupRet ret);

    void OnRelationNotify(UserRelationRet relationRet);
}

package com.tencent.ysdk.shell.module.user;

import com.tencent.ysdk.module.user.UserLoginRet;

/**
 * An SDK part that wants every login result (pay, for one), beside the game's UserListener.
 */
public interface UserInnerLoginListener {
    void OnLoginNotify(UserLoginRet ret);
}

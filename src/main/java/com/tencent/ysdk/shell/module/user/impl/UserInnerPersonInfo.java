package com.tencent.ysdk.shell.module.user.impl;

import com.tencent.ysdk.module.user.PersonInfo;

/**
 * A profile as the SDK's backend answers it; handed to the game as a PersonInfo.
 */
public class UserInnerPersonInfo extends PersonInfo {
}

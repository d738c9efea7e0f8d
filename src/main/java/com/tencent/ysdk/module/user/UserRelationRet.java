package com.tencent.ysdk.module.user;

import com.tencent.ysdk.framework.common.BaseRet;

import java.util.Vector;

/**
 * The answer to a user-info query: the persons found (info_type 1: the player's own profile).
 */
public class UserRelationRet extends BaseRet {
    public int info_type = 0;
    public Vector<PersonInfo> persons = new Vector<>();

    @Override
    public String toString() {
        return "UserRelationRet{ret=" + ret + ", flag=" + flag + ", msg=" + msg + ", platform="
                + platform + ", info_type=" + info_type + ", persons=" + persons + "}";
    }
}

package com.tencent.ysdk.module.antiaddiction.model;

import com.tencent.ysdk.framework.common.BaseRet;

/**
 * An anti-addiction instruction from the login reply (its judgeLoginData): type, title and the
 * text shown to the player.
 */
public class AntiAddictRet extends BaseRet {
    public int type = 0;
    public String title = "";
    public String content = "";

    @Override
    public String toString() {
        return "AntiAddictRet{ret=" + ret + ", flag=" + flag + ", type=" + type + ", title=" + title
                + ", content=" + content + "}";
    }
}

/*
 * Three profile strings that start empty rather than null; toString prints all three under the
 * runtime class's simple name.
 */
package com.tencent.ysdk.module.user;

/**
 * A player's public profile.
 */
public class PersonInfo {
    public String openId = "";
    public String nickName = "";
    public String pictureMiddle = "";

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{openId=" + openId + ", nickName=" + nickName
                + ", pictureMiddle=" + pictureMiddle + "}";
    }
}

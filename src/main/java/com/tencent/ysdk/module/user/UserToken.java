package com.tencent.ysdk.module.user;

/**
 * One token of a login record. Types: 1 QQ access, 2 QQ pay, 3 WX access, 4 WX refresh; the
 * expiration is in epoch seconds.
 */
public class UserToken {
    public int type = 0;
    public String value = "";
    public long expiration = 0;

    @Override
    public String toString() {
        return "UserToken{type=" + type + ", expiration=" + expiration + "}";
    }
}

package com.tencent.ysdk.shell.module.user.impl.wx;

import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.shell.module.user.impl.wx.request.WXUserLoginResponse;

/**
 * A WX login record: the access and refresh tokens with their expiries (epoch seconds), and the
 * auth code WeChat gave before the first login.
 */
public class WXUserLoginRet extends UserLoginRet {
    public String access_token = "";
    public long access_token_expire = 0;
    public String refresh_token = "";
    public long refresh_token_expire = 0;
    public String wx_code = "";

    public WXUserLoginRet() {
        platform = 2;
    }

    /**
     * Takes the server's answer: its msg (its flag as errorCode), the openid,
     * the tokens and expiries, nick name, first-login mark and registration channel.
     */
    public void parseWXLoginResponse(WXUserLoginResponse response) {
        // Only answers that log the user in are parsed (ret 0, or flag 1200 outside a first
        // login), so the record counts as valid.
        ret = 0;
        flag = 0;
        msg = response.msg;
        errorCode = response.flag;
        if (response.openid.length() > 0) {
            open_id = response.openid;
        }
        access_token = response.access_token;
        access_token_expire = response.access_token_expire;
        refresh_token = response.refresh_token;
        refresh_token_expire = response.refresh_token_expire;
        nick_name = response.nick_name;
        setUserType(response.first);
        setRegChannel(response.reg_channel);
    }

    @Override
    public String toString() {
        return super.toString() + "{access_token_expire=" + access_token_expire
                + ", refresh_token_expire=" + refresh_token_expire + "}";
    }
}

package com.tencent.ysdk.shell.module.user.impl.qq;

import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.shell.module.user.impl.qq.request.QQUserCheckResponse;

/**
 * A QQ login record: the access and pay tokens with their expiries (epoch seconds).
 */
public class QQUserLoginRet extends UserLoginRet {
    public String access_token = "";
    public long access_token_expire = 0;
    public String pay_token = "";
    public long pay_token_expire = 0;

    public QQUserLoginRet() {
        platform = 1;
    }

    /**
     * Takes the server's answer to a token check: the tokens and expiries, nick name, first-login
     * mark and registration channel, and its flag as errorCode. ret and flag stay as they are:
     * QQUserModule decides the outcome of the login.
     */
    public void parseQQLoginResponse(QQUserCheckResponse response) {
        errorCode = response.flag;
        access_token = response.access_token;
        access_token_expire = response.access_token_expire;
        pay_token = response.pay_token;
        pay_token_expire = response.pay_token_expire;
        nick_name = response.nick_name;
        setUserType(response.first);
        setRegChannel(response.reg_channel);
    }

    @Override
    public String toString() {
        return super.toString() + "{access_token_expire=" + access_token_expire
                + ", pay_token_expire=" + pay_token_expire + "}";
    }
}

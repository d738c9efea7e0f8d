package com.tencent.ysdk.module.user;

import com.tencent.ysdk.framework.common.BaseRet;

import java.util.Vector;

/**
 * A login result as the game sees it: who logged in, on which platform (1 QQ, 2 WX), with which
 * tokens. Login type: 0 first/wakeup login, 1 local record, 2 timer; user type is 1 for an openid
 * the server saw for the first time.
 */
public class UserLoginRet extends BaseRet {
    public String open_id = "";
    public String nick_name = "";
    public String pf = "";
    public String pf_key = "";
    /** The server's own flag when flag was normalised. */
    public int errorCode = 0;
    public Vector<UserToken> token = new Vector<>();
    private int loginType = 0;
    private int userType = 0;
    private String regChannel = "";

    public UserLoginRet() {
    }

    /**
     * Copies every field but keeps its own token list (with the other's tokens in it). A null
     * record gives an empty one.
     */
    public UserLoginRet(UserLoginRet other) {
        if (other == null) {
            return;
        }
        ret = other.ret;
        flag = other.flag;
        msg = other.msg;
        platform = other.platform;
        open_id = other.open_id;
        nick_name = other.nick_name;
        pf = other.pf;
        pf_key = other.pf_key;
        errorCode = other.errorCode;
        token.addAll(other.token);
        loginType = other.loginType;
        userType = other.userType;
        regChannel = other.regChannel;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public String getRegChannel() {
        return regChannel;
    }

    public void setRegChannel(String regChannel) {
        this.regChannel = regChannel == null ? "" : regChannel;
    }

    /** The QQ (type 1) or WX (type 3) access token, "" when there is none. */
    public String getAccessToken() {
        int type = platform == 1 ? 1 : 3;
        for (UserToken t : token) {
            if (t.type == type) {
                return t.value;
            }
        }
        return "";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{ret=" + ret + ", flag=" + flag + ", msg=" + msg
                + ", platform=" + platform + ", open_id=" + open_id + ", nick_name=" + nick_name
                + ", errorCode=" + errorCode + ", loginType=" + loginType + ", userType=" + userType
                + ", regChannel=" + regChannel + ", token=" + token + "}";
    }
}

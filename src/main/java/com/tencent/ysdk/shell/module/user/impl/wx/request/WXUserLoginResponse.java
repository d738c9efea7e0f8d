package com.tencent.ysdk.shell.module.user.impl.wx.request;

import com.tencent.ysdk.shell.framework.request.YSDKResponse;

import org.json.JSONObject;

/**
 * The backend's answer to a WX first login or token check: openid, the tokens and their expiries
 * (epoch seconds), whether the openid is new, its nick name and registration channel, and the
 * anti-addiction data (null when the answer has none).
 */
public class WXUserLoginResponse extends YSDKResponse {
    public String openid = "";
    public String access_token = "";
    public long access_token_expire = 0;
    public String refresh_token = "";
    public long refresh_token_expire = 0;
    public int first = 0;
    public String nick_name = "";
    public String reg_channel = "";
    public JSONObject judgeLoginData = null;
    public JSONObject visitorLoginData = null;

    @Override
    protected void parseBody(JSONObject json) {
        openid = json.optString("openid", "");
        access_token = json.optString("access_token", "");
        access_token_expire = json.optLong("access_token_expire", 0);
        refresh_token = json.optString("refresh_token", "");
        refresh_token_expire = json.optLong("refresh_token_expire", 0);
        first = json.optInt("first", 0);
        nick_name = json.optString("nick_name", "");
        reg_channel = json.optString("reg_channel", "");
        judgeLoginData = json.optJSONObject("judgeLoginData");
        visitorLoginData = json.optJSONObject("visitorLoginData");
    }

    @Override
    public String toString() {
        return "WXUserLoginResponse{ret=" + ret + ", flag=" + flag + ", msg=" + msg + ", openid="
                + openid + ", first=" + first + ", access_token_expire=" + access_token_expire
                + ", refresh_token_expire=" + refresh_token_expire + "}";
    }
}

package com.tencent.ysdk.shell.module.user.impl.qq.request;

import com.tencent.ysdk.shell.framework.request.YSDKResponse;

import org.json.JSONObject;

/**
 * The backend's answer to a QQ token check: the tokens and their expiries (epoch seconds), whether
 * the openid is new, its nick name and registration channel, and the anti-addiction data (null when
 * the answer has none).
 */
public class QQUserCheckResponse extends YSDKResponse {
    public String access_token = "";
    public long access_token_expire = 0;
    public String pay_token = "";
    public long pay_token_expire = 0;
    public int first = 0;
    public String nick_name = "";
    public String reg_channel = "";
    public JSONObject judgeLoginData = null;
    public JSONObject visitorLoginData = null;

    @Override
    protected void parseBody(JSONObject json) {
        access_token = json.optString("access_token", "");
        access_token_expire = json.optLong("access_token_expire", 0);
        pay_token = json.optString("pay_token", "");
        pay_token_expire = json.optLong("pay_token_expire", 0);
        first = json.optInt("first", 0);
        nick_name = json.optString("nick_name", "");
        reg_channel = json.optString("reg_channel", "");
        judgeLoginData = json.optJSONObject("judgeLoginData");
        visitorLoginData = json.optJSONObject("visitorLoginData");
    }
}

/*
 * Turns the "info" object of the WX user-info answer into a plain PersonInfo, not the
 * UserInnerPersonInfo the QQ query builds. ret, flag and msg stay with the base response.
 */
package com.tencent.ysdk.shell.module.user.impl.wx.request;

import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.shell.framework.request.YSDKResponse;

import org.json.JSONObject;

/**
 * The backend's answer to a WX user-info query: the player's profile ("info"), null when absent.
 */
public class WXUserInfoResponse extends YSDKResponse {
    public PersonInfo userInfo = null;

    @Override
    protected void parseBody(JSONObject json) {
        JSONObject info = json.optJSONObject("info");
        // When "info" is missing or is not an object, userInfo stays null. Keys missing inside it
        // become empty strings.
        if (info != null) {
            userInfo = new PersonInfo();
            userInfo.openId = info.optString("openid", "");
            userInfo.nickName = info.optString("nick_name", "");
            userInfo.pictureMiddle = info.optString("picture_middle", "");
        }
    }

    @Override
    public String toString() {
        return "WXUserInfoResponse{ret=" + ret + ", flag=" + flag + ", msg=" + msg + ", userInfo="
                + userInfo + "}";
    }
}

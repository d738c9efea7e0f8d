/*
 * Parses the body of the QQ user-info answer into a UserInnerPersonInfo. ret, flag and msg belong
 * to the YSDKResponse base and only appear in toString.
 */
package com.tencent.ysdk.shell.module.user.impl.qq.request;

import com.tencent.ysdk.shell.framework.request.YSDKResponse;
import com.tencent.ysdk.shell.module.user.impl.UserInnerPersonInfo;

import org.json.JSONObject;

/**
 * The backend's answer to a QQ user-info query: the player's profile ("info"), null when absent.
 */
public class QQQueryUserInfoResponse extends YSDKResponse {
    public UserInnerPersonInfo info = null;

    @Override
    protected void parseBody(JSONObject json) {
        JSONObject person = json.optJSONObject("info");
        // When "info" is missing or is not an object, info stays null and callers must check it.
        // Keys missing inside it become empty strings, not null.
        if (person != null) {
            info = new UserInnerPersonInfo();
            info.openId = person.optString("openid", "");
            info.nickName = person.optString("nick_name", "");
            info.pictureMiddle = person.optString("picture_middle", "");
        }
    }

    @Override
    public String toString() {
        return "QQQueryUserInfoResponse{ret=" + ret + ", flag=" + flag + ", msg=" + msg + ", info="
                + info + "}";
    }
}

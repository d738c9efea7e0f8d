package com.tencent.ysdk.shell.framework.request;

import org.json.JSONObject;

/**
 * What every backend reply holds: ret 0 on success, the flag of the case and a message. A
 * response class reads its own fields in parseBody.
 */
public class YSDKResponse {
    public int ret = 1;
    public int flag = -1;
    public String msg = "";

    public void parseJson(JSONObject json) {
        ret = json.optInt("ret", 1);
        flag = json.optInt("flag", ret == 0 ? 0 : -1);
        msg = json.optString("msg", "");
        parseBody(json);
    }

    protected void parseBody(JSONObject json) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{ret=" + ret + ", flag=" + flag + ", msg=" + msg + "}";
    }
}

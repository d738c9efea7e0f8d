/*
 * Builds the WX profile request from the openid and access token. YSDKRequest parses the answer
 * into the WXUserInfoResponse that newResponse creates and passes it to the handler.
 */
package com.tencent.ysdk.shell.module.user.impl.wx.request;

import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.framework.request.YSDKRequest;

/**
 * Asks the backend for the WX profile of the logged-in player.
 */
public class WXUserInfoRequest extends YSDKRequest<WXUserInfoResponse> {
    private static final String PATH = "/relation/wx_userinfo";

    public WXUserInfoRequest(String openId, String accessToken,
                             HttpResponseHandler<WXUserInfoResponse> handler) {
        super(PATH, handler);
        // The parameters are the same as in the QQ query; only the path and the response type
        // differ.
        addParam("openid", openId);
        addParam("access_token", accessToken);
    }

    @Override
    protected WXUserInfoResponse newResponse() {
        return new WXUserInfoResponse();
    }
}

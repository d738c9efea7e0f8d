/*
 * Builds the QQ profile request from the openid and access token. YSDKRequest parses the answer
 * into the QQQueryUserInfoResponse that newResponse creates and passes it to the handler.
 */
package com.tencent.ysdk.shell.module.user.impl.qq.request;

import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.framework.request.YSDKRequest;

/**
 * Asks the backend for the QQ profile of the logged-in player.
 */
public class QQQureyUserInfoRequest extends YSDKRequest<QQQueryUserInfoResponse> {
    private static final String PATH = "/relation/qq_userinfo";

    public QQQureyUserInfoRequest(String openId, String accessToken,
                                  HttpResponseHandler<QQQueryUserInfoResponse> handler) {
        super(PATH, handler);
        addParam("openid", openId);
        addParam("access_token", accessToken);
    }

    @Override
    protected QQQueryUserInfoResponse newResponse() {
        // Each call gives the base request a new response object to parse into.
        return new QQQueryUserInfoResponse();
    }
}

/*
 * Sends the openid, the WeChat code, the ticket and the channel id from YSDKSystem to the
 * first-login path. The answer is parsed as a WXUserLoginResponse, the same type the token check
 * uses.
 */
package com.tencent.ysdk.shell.module.user.impl.wx.request;

import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.framework.request.YSDKRequest;

/**
 * Trades the auth code WeChat gave for the player's openid and tokens.
 */
public class WXUserFirstLoginRequest extends YSDKRequest<WXUserLoginResponse> {
    private static final String PATH = "/auth/wx_first_login";

    public WXUserFirstLoginRequest(String openId, String code, int ticket,
                                   HttpResponseHandler<WXUserLoginResponse> handler) {
        super(PATH, handler);
        // No tokens, reg_channel or visitor switch are sent here; the code takes the place of the
        // tokens.
        addParam("ticket", ticket);
        addParam("openid", openId);
        addParam("code", code);
        addParam("channel", YSDKSystem.getInstance().getChannelId());
    }

    @Override
    protected WXUserLoginResponse newResponse() {
        return new WXUserLoginResponse();
    }
}

package com.tencent.ysdk.shell.module.user.impl.wx.request;

import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.framework.request.YSDKRequest;

/**
 * Asks the backend to check a WX record's tokens. Check-atk flag 1 checks the access token too;
 * 0 asks for a new access token against the refresh token. The visitor switch is 1 when the check
 * follows the player's choice to log in as a visitor.
 */
public class WXUserAutoLoginRequest extends YSDKRequest<WXUserLoginResponse> {
    private static final String PATH = "/auth/wx_check_token";

    public WXUserAutoLoginRequest(int ticket, String openId, String accessToken, String refreshToken,
                                  String regChannel, int checkAtkFlag,
                                  HttpResponseHandler<WXUserLoginResponse> handler) {
        super(PATH, handler);
        addParam("ticket", ticket);
        addParam("openid", openId);
        addParam("access_token", accessToken);
        addParam("refresh_token", refreshToken);
        addParam("reg_channel", regChannel);
        addParam("check_atk", checkAtkFlag);
        addParam("channel", YSDKSystem.getInstance().getChannelId());
        addParam("visitor_switch", 0);
    }

    public void setVisitorSwitch(int visitorSwitch) {
        addParam("visitor_switch", visitorSwitch);
    }

    @Override
    protected WXUserLoginResponse newResponse() {
        return new WXUserLoginResponse();
    }
}

package com.tencent.ysdk.shell.module.user.impl.qq.request;

import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.framework.request.YSDKRequest;
import com.tencent.ysdk.shell.module.user.impl.qq.QQUserLoginRet;

/**
 * Asks the backend to check the QQ tokens of a login record. The ticket tells the kind of login;
 * the visitor switch is 1 when the check follows the player's choice to log in as a visitor.
 */
public class QQUserCheckRequest extends YSDKRequest<QQUserCheckResponse> {
    private static final String PATH = "/auth/qq_check_token";

    public QQUserCheckRequest(int ticket, QQUserLoginRet loginRet,
                              HttpResponseHandler<QQUserCheckResponse> handler) {
        super(PATH, handler);
        addParam("ticket", ticket);
        addParam("openid", loginRet.open_id);
        addParam("access_token", loginRet.access_token);
        addParam("pay_token", loginRet.pay_token);
        addParam("pf", loginRet.pf);
        addParam("pf_key", loginRet.pf_key);
        addParam("channel", YSDKSystem.getInstance().getChannelId());
        addParam("visitor_switch", 0);
    }

    public void setVisitorSwitch(int visitorSwitch) {
        addParam("visitor_switch", visitorSwitch);
    }

    @Override
    protected QQUserCheckResponse newResponse() {
        return new QQUserCheckResponse();
    }
}

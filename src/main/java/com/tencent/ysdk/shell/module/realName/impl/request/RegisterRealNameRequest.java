/*
 * Builds a YSDKRequest for the register path from a form object, adding one parameter per field.
 * newResponse makes each response object a RegisterRealNameResponse.
 */
package com.tencent.ysdk.shell.module.realName.impl.request;

import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.framework.request.YSDKRequest;

/**
 * Posts the register form to /realname/register. platform is sent by name ("QQ", "WX").
 */
public class RegisterRealNameRequest extends YSDKRequest<RegisterRealNameResponse> {
    public RegisterRealNameRequest(RegisterRealNameRequestPara para, HttpResponseHandler<RegisterRealNameResponse> handler) {
        super("/realname/register", handler);
        // Parameter names are the same as the form's field names.
        addParam("real_name", para.real_name);
        addParam("cert_type", para.cert_type);
        addParam("cert_id", para.cert_id);
        addParam("open_id", para.open_id);
        addParam("platform", para.platform);
        addParam("access_token", para.access_token);
    }

    @Override
    protected RegisterRealNameResponse newResponse() {
        return new RegisterRealNameResponse();
    }
}

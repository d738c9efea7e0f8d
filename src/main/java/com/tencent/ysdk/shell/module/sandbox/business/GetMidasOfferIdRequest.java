/*
 * Takes no form: its parameters come from global state. The QQ app id comes from YSDKSystem, and
 * the session type and id from SandboxConfig.
 */
package com.tencent.ysdk.shell.module.sandbox.business;

import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.framework.request.YSDKRequest;
import com.tencent.ysdk.shell.module.sandbox.SandboxConfig;

/**
 * Asks the backend for the billing key and offer id of the current sandbox session.
 */
public class GetMidasOfferIdRequest extends YSDKRequest<GetMidasOfferIdResponse> {
    private static final String PATH = "/sandbox/midas_offerid";

    public GetMidasOfferIdRequest(HttpResponseHandler<GetMidasOfferIdResponse> handler) {
        super(PATH, handler);
        addParam("appid", YSDKSystem.getInstance().getQQAppId());
        // Session type and id are read once, when the request is built. The sandbox event that
        // sets them must come first; if it never arrived, both are sent as null.
        addParam("session_type", SandboxConfig.getSessionType());
        addParam("session_id", SandboxConfig.getSessionId());
    }

    @Override
    protected GetMidasOfferIdResponse newResponse() {
        return new GetMidasOfferIdResponse();
    }
}

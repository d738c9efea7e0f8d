package com.tencent.ysdk.shell.module.sandbox.business;

import com.tencent.ysdk.shell.framework.request.YSDKResponse;

import org.json.JSONObject;

/**
 * The sandbox billing key and offer id; both empty when the backend refused.
 */
public class GetMidasOfferIdResponse extends YSDKResponse {
    public String mMidasKey = "";
    public String mOfferId = "";

    @Override
    protected void parseBody(JSONObject json) {
        mMidasKey = json.optString("midas_key", "");
        mOfferId = json.optString("offer_id", "");
    }
}

package com.tencent.ysdk.shell.module.realName.impl.request;

import com.tencent.ysdk.framework.common.ePlatform;

/**
 * The register form: what the user typed (name, identity type index, identity number) and the
 * login it belongs to (openid, platform, access token).
 */
public class RegisterRealNameRequestPara {
    public String real_name = "";
    public String cert_type = "";
    public String cert_id = "";
    public String open_id = "";
    public ePlatform platform = ePlatform.None;
    public String access_token = "";
}

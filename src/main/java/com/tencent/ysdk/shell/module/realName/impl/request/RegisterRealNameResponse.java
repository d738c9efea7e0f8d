package com.tencent.ysdk.shell.module.realName.impl.request;

import com.tencent.ysdk.shell.framework.request.YSDKResponse;

/**
 * The register answer: flag 0 registered; otherwise the case the result dialog names (1 already
 * registered, 3 invalid identity number, 4 invalid birth date, 5 invalid name, ...).
 */
public class RegisterRealNameResponse extends YSDKResponse {
}

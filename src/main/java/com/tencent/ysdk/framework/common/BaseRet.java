package com.tencent.ysdk.framework.common;

/**
 * The result shape every callback of the SDK shares: ret 0 is success, flag tells the case.
 */
public class BaseRet {
    public int ret = 1;
    public int flag = -1;
    public String msg = "";
    public int platform = 0;

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{ret=" + ret + ", flag=" + flag + ", msg=" + msg
                + ", platform=" + platform + "}";
    }
}

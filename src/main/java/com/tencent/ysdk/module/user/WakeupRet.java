package com.tencent.ysdk.module.user;

import com.tencent.ysdk.framework.common.BaseRet;
import com.tencent.ysdk.framework.common.KVPair;

import java.util.Vector;

/**
 * What a wakeup intent from WeChat or QQ told: the platform, the openid and the intent's extras.
 */
public class WakeupRet extends BaseRet {
    public String open_id = "";
    public Vector<KVPair> ext_info = new Vector<>();

    /** A wakeup that was taken is a success unless the module says otherwise. */
    public WakeupRet() {
        ret = 0;
        flag = 0;
    }

    @Override
    public String toString() {
        return "WakeupRet{ret=" + ret + ", flag=" + flag + ", platform=" + platform
                + ", open_id=" + open_id + ", ext_info=" + ext_info + "}";
    }
}

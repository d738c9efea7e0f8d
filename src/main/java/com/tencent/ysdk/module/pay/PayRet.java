package com.tencent.ysdk.module.pay;

import com.tencent.ysdk.framework.common.BaseRet;

/**
 * The result of a recharge or purchase: ret 0 only when billing answered with result 0, flag is
 * billing's result code. payState is billing's pay state (0 paid, 1 not paid); realSaveNum the
 * amount actually paid.
 */
public class PayRet extends BaseRet {
    public int payState = 1;
    public int realSaveNum = 0;

    @Override
    public String toString() {
        return "PayRet{ret=" + ret + ", flag=" + flag + ", msg=" + msg + ", platform=" + platform
                + ", payState=" + payState + ", realSaveNum=" + realSaveNum + "}";
    }
}

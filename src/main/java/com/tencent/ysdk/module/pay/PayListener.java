package com.tencent.ysdk.module.pay;

/**
 * The game's pay callback; called on the main thread with the result of each recharge or purchase.
 */
public interface PayListener {
    void OnPayNotify(PayRet ret);
}

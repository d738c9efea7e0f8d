/*
 * Contract of the pay module. Pay and recharge calls return nothing and hand their outcome to the
 * PayListener passed in. The remaining methods set switches or compute a product id.
 */
package com.tencent.ysdk.shell.module.pay;

import com.tencent.ysdk.module.msgbox.MsgItem;
import com.tencent.ysdk.module.pay.PayItem;
import com.tencent.ysdk.module.pay.PayListener;

/**
 * What the pay module offers the game.
 */
public interface PayInterface {
    void setEnv(String env);

    void recharge(String zoneId, String saveValue, boolean isCanChange, byte[] resData,
                  String ysdkExtInfo, PayListener listener);

    void buyGoods(String zoneId, String goodsTokenUrl, boolean isCanChange, byte[] resData,
                  String ysdkExtInfo, PayListener listener);

    /**
     * This variant takes the item and key directly instead of a goods token URL.
     */
    void buyGoods(String zoneId, PayItem item, String midasKey, byte[] resData, boolean isCanChange,
                  String midasExt, String ysdkExtInfo, PayListener listener);

    void setPayEnable(boolean isPayEnable, MsgItem payMsg);

    String getProductId(boolean isCanChange, PayItem item, String midasKey, String midasExt);

    void setLogEnable(boolean enable);
}

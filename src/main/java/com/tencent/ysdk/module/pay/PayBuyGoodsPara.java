package com.tencent.ysdk.module.pay;

/**
 * What a purchase hands to billing. tokenType 1 carries a server-issued goods token URL in
 * goodsTokenUrl; tokenType 3 a locally signed product id in prodcutId.
 */
public class PayBuyGoodsPara {
    public String zoneId = "";
    public String goodsTokenUrl = "";
    public String prodcutId = "";
    public int tokenType = 0;
    public byte[] resData = null;
    public String ysdkExt = "";
    public boolean isCanChange = true;
    public String unit = "";
    public boolean isShowNum = true;
    public String payChannel = "";
}

package com.tencent.ysdk.module.pay;

/**
 * One item of an SDK-order purchase: id, price (in the game's currency unit), quantity, name,
 * description and the unit shown with it. getProductId signs these into the product id.
 */
public class PayItem {
    public String id = "";
    public String name = "";
    public String desc = "";
    public String unit = "";
    public int price = 0;
    public int num = 1;
}

package com.tencent.ysdk.shell.module.stat;

public class StatEvent {
    /**
     * The buy type of the purchase in progress, carried by the pay reports made during it.
     */
    public static class PayEvent {
        private static volatile String sBuyType = "";

        public static void setBuyType(String buyType) {
            sBuyType = buyType;
        }

        public static String getBuyType() {
            return sBuyType;
        }
    }
}

/*
 * Holds one key and value as given; toString prints key=value, as in WakeupRet's ext_info list.
 */
package com.tencent.ysdk.framework.common;

public class KVPair {
    public String key;
    public String value;

    public KVPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}

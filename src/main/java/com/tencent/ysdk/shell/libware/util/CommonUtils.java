package com.tencent.ysdk.shell.libware.util;

import android.os.Bundle;

import com.tencent.ysdk.framework.common.KVPair;

import java.util.Vector;

public class CommonUtils {
    /**
     * One key=value pair per extra, each value as its string form.
     */
    public static Vector<KVPair> bundleToVector(Bundle bundle) {
        Vector<KVPair> pairs = new Vector<KVPair>();
        for (String key : bundle.keySet()) {
            pairs.add(new KVPair(key, String.valueOf(bundle.get(key))));
        }
        return pairs;
    }
}

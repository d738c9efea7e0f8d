package com.tencent.tmassistantbase.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Holds the application context the self-update SDK was initialized with (null before init).
 */
public class SystemEnvironment {
    private static final SystemEnvironment sInstance = new SystemEnvironment();

    private volatile Context mContext;

    public static SystemEnvironment getInstance() {
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The APN of the active network (its extra info, e.g. "cmwap"); null when there is no context
     * or no active network.
     */
    public static String getApnName() {
        Context context = sInstance.mContext;
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null ? null : info.getExtraInfo();
    }
}

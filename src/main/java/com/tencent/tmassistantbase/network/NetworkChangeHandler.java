package com.tencent.tmassistantbase.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Delivers the receiver's delayed message 67 on the main thread as one notifyListeners() call.
 */
class NetworkChangeHandler extends Handler {
    static final int MSG_NETWORK_CHANGED = 67;

    private final NetworkMonitorReceiver mReceiver;

    NetworkChangeHandler(NetworkMonitorReceiver receiver) {
        super(Looper.getMainLooper());
        mReceiver = receiver;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_NETWORK_CHANGED) {
            mReceiver.notifyListeners();
        }
    }
}

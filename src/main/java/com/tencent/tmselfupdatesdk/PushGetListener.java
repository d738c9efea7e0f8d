package com.tencent.tmselfupdatesdk;

/**
 * Receives the app's push message asked for by initPush.
 */
public interface PushGetListener {
    /**
     * errorCode 0: title and content hold the message; otherwise both are null (request error codes
     * as in ITMSelfUpdateListener).
     */
    void onPushMessage(int errorCode, String title, String content);
}

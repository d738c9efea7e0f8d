package com.tencent.tmselfupdatesdk;

/**
 * Receives the answer of checkSelfUpdate (on a worker thread).
 */
public interface ITMSelfUpdateListener {
    /**
     * errorCode 0: the server answered and hasUpdate tells whether a newer version waits, described
     * by newVersionCode, url, fileSize and description. Any other errorCode is the request's
     * failure (1 no connection, 602 timeout, 604 other, 700 bad server URL, 701 bad answer).
     */
    void onCheckNeedUpdateInfo(int errorCode, boolean hasUpdate, int newVersionCode, String url,
            long fileSize, String description);
}

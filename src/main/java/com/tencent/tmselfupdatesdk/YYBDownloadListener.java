package com.tencent.tmselfupdatesdk;

/**
 * Receives the app-store APK download states and the app-store install state changes.
 */
public interface YYBDownloadListener {
    int STATE_NOT_DOWNLOADED = 0;
    int STATE_DOWNLOADING = 1;
    int STATE_SUCCEED = 2;
    int STATE_FAILED = 3;
    int STATE_CANCELED = 4;
    int STATE_INSTALLING = 5;

    /**
     * errorCode is 0 unless state is STATE_FAILED (then the request error codes: 1, 602, 604, 700,
     * 701).
     */
    void onDownloadYYBStateChanged(String url, int state, int errorCode);

    /**
     * totalLength is -1 when the server did not tell it.
     */
    void onDownloadYYBProgressChanged(String url, long receivedLength, long totalLength);

    /**
     * The app store's install state (TMSelfUpdateManagerImpl.YYB_INSTALLED / YYB_NOT_INSTALLED)
     * changed while the app was away after a hand-off.
     */
    void onYYBInstallStateChanged(int installState);
}

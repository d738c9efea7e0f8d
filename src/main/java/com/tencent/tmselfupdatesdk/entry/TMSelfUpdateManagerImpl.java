/*
 * Runs the SDK's built-in update path. init or initPush stores the application context that every
 * other call reads, so one of them must come first. Commands go out through post(), which turns
 * the server's reply into a JSON answer or error 701. A check that finds an update is kept for
 * startSelfUpdate, and its yybUrl is kept for the app-store download, which runs on its own thread
 * and reports states and progress. handOff records the app store's install state before leaving
 * the app, so onActivityResume can report a change afterwards.
 */
package com.tencent.tmselfupdatesdk.entry;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.tmassistantbase.common.ConfigManager;
import com.tencent.tmassistantbase.network.HttpRequestState;
import com.tencent.tmassistantbase.network.NetworkChangeListener;
import com.tencent.tmassistantbase.network.NetworkMonitorReceiver;
import com.tencent.tmassistantbase.util.DebugLog;
import com.tencent.tmassistantbase.util.SystemEnvironment;
import com.tencent.tmselfupdatesdk.ITMSelfUpdateListener;
import com.tencent.tmselfupdatesdk.PushGetListener;
import com.tencent.tmselfupdatesdk.PushTouchListener;
import com.tencent.tmselfupdatesdk.YYBDownloadListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The built-in self-update path, used by TMSelfUpdateManager when no patch runs. Requests are JSON
 * posted through HttpRequestState to ConfigManager's server URL ("cmd": checkUpdate, yybUrl or
 * push); answers and download states go to the listeners on worker threads. The app-store APK is
 * downloaded to files/tmselfupdate_yyb.apk.
 */
public class TMSelfUpdateManagerImpl implements NetworkChangeListener {
    private static final String TAG = "TMSelfUpdateManagerImpl";
    /**
     * Values returned by checkYYBInstallState, also stored in mYYBStateAtHandOff and passed to
     * onYYBInstallStateChanged.
     */
    public static final int YYB_INSTALLED = 0;
    public static final int YYB_NOT_INSTALLED = 1;
    /**
     * startSelfUpdate returned this after starting an activity.
     */
    public static final int START_OK = 0;
    /** startSelfUpdate before a check found an update. */
    public static final int START_NO_UPDATE = 1;
    /**
     * Lives in getFilesDir(). download writes to YYB_FILE + ".tmp" and renames it only when
     * complete, so if this file exists, a full download finished.
     */
    public static final String YYB_FILE = "tmselfupdate_yyb.apk";

    private static final TMSelfUpdateManagerImpl sInstance = new TMSelfUpdateManagerImpl();

    /**
     * Application context from init or initPush; null before either, so methods that read it fail
     * until then.
     */
    private Context mContext;
    private String mChannelId;
    /**
     * The listeners are read on worker threads. Each callback copies its field to a local before
     * the null check, so destroy clearing it in between cannot cause a NullPointerException.
     */
    private volatile ITMSelfUpdateListener mUpdateListener;
    private volatile YYBDownloadListener mDownloadListener;
    private volatile PushGetListener mPushGetListener;
    /** The last check's answer when it found an update, else null. */
    private volatile JSONObject mUpdate;
    /**
     * Comes from a check's answer or the yybUrl command; once set, startPreDownloadYYB uses it
     * without asking the server.
     */
    private volatile String mYYBUrl;
    /** The last check failed, so a network change runs it again. */
    private volatile boolean mCheckFailed;
    /**
     * True from startPreDownloadYYB until the URL request fails or download's finally runs; blocks
     * a second start meanwhile.
     */
    private volatile boolean mDownloading;
    /**
     * Polled by the download loop before each read; reset by each startPreDownloadYYB.
     */
    private volatile boolean mCanceled;
    /** The app store's install state at the last hand-off or resume; -1 before any hand-off. */
    private volatile int mYYBStateAtHandOff = -1;

    /**
     * post's reply handler; it runs on HttpRequestState's single worker thread.
     */
    private interface Answer {
        /** answer is the server's JSON (ret 0) when errorCode is 0, else null. */
        void onAnswer(int errorCode, JSONObject answer);
    }

    public static TMSelfUpdateManagerImpl getInstance() {
        return sInstance;
    }

    public void switchLog(boolean flag) {
        DebugLog.setEnabled(flag);
    }

    /**
     * Also registers this object for network changes, so a failed check is retried on the next
     * change.
     */
    public int init(Context context, String channel, ITMSelfUpdateListener listener,
            YYBDownloadListener downloadListener, Bundle opt) {
        mContext = context.getApplicationContext();
        mChannelId = channel;
        mUpdateListener = listener;
        mDownloadListener = downloadListener;
        SystemEnvironment.getInstance().setContext(mContext);
        NetworkMonitorReceiver.getInstance().addListener(this);
        NetworkMonitorReceiver.getInstance().register();
        DebugLog.info(TAG, "init channel=" + channel);
        return 0;
    }

    /**
     * Turns on the debug and info lines, then does the normal init.
     */
    public int initDebug(Application application, String channel, ITMSelfUpdateListener listener,
            YYBDownloadListener downloadListener, Bundle opt) {
        switchLog(true);
        return init(application, channel, listener, downloadListener, opt);
    }

    /**
     * Throws if the app's own package info or the JSON cannot be built. A missing channel is sent
     * as "".
     */
    public void checkSelfUpdate() throws Exception {
        String packageName = mContext.getPackageName();
        JSONObject request = new JSONObject().put("cmd", "checkUpdate").put("packageName", packageName)
                .put("versionCode", mContext.getPackageManager().getPackageInfo(packageName, 0).versionCode)
                .put("channel", mChannelId == null ? "" : mChannelId);
        post(request, (errorCode, answer) -> {
            // Any non-zero code counts as a failure, including 701 for a bad reply, so
            // onNetworkChanged will run the check again.
            mCheckFailed = errorCode != 0;
            boolean hasUpdate = answer != null && answer.optBoolean("hasUpdate");
            // A failed request leaves the previous update and URL in place. A successful answer
            // without an update clears mUpdate, so startSelfUpdate then returns START_NO_UPDATE.
            if (answer != null) {
                mUpdate = hasUpdate ? answer : null;
                // The fallback keeps the old URL when the answer has no yybUrl key.
                mYYBUrl = answer.optString("yybUrl", mYYBUrl);
            }
            DebugLog.info(TAG, "checkSelfUpdate errorCode=" + errorCode + " answer=" + answer);
            ITMSelfUpdateListener listener = mUpdateListener;
            if (listener != null) {
                // When there is no update, including failures, the listener gets 0 and null in
                // place of the update fields.
                listener.onCheckNeedUpdateInfo(errorCode, hasUpdate,
                        hasUpdate ? answer.optInt("versionCode") : 0, hasUpdate ? answer.optString("url") : null,
                        hasUpdate ? answer.optLong("fileSize") : 0, hasUpdate ? answer.optString("description") : null);
            }
        });
    }

    public int checkYYBInstallState() {
        try {
            // getPackageInfo throws NameNotFoundException when the app-store package is not
            // installed.
            mContext.getPackageManager().getPackageInfo(ConfigManager.getInstance().getYYBPackageName(), 0);
            return YYB_INSTALLED;
        } catch (PackageManager.NameNotFoundException e) {
            return YYB_NOT_INSTALLED;
        }
    }

    /**
     * Hands the known update to the app-store app when useYYB and it is installed, else opens the
     * update URL.
     */
    public int startSelfUpdate(boolean useYYB) {
        // Read once into a local, because a check finishing on the worker thread may replace
        // mUpdate.
        JSONObject update = mUpdate;
        if (update == null) {
            return START_NO_UPDATE;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(update.optString("url")));
        // Otherwise the intent stays a plain VIEW of the update URL. Here it is limited to the
        // app-store package, with extras naming this app and the new version.
        if (useYYB && checkYYBInstallState() == YYB_INSTALLED) {
            intent.setPackage(ConfigManager.getInstance().getYYBPackageName());
            intent.putExtra("packageName", mContext.getPackageName());
            intent.putExtra("versionCode", update.optInt("versionCode"));
        }
        handOff(intent);
        return START_OK;
    }

    /**
     * Downloads the app-store APK (URL from the last check's answer, else asked of the server);
     * with autoInstall the install starts once it is there.
     */
    public void startPreDownloadYYB(final boolean autoInstall) throws JSONException {
        // Returns silently while a download or its URL request runs; no state is reported.
        if (mDownloading) {
            return;
        }
        mDownloading = true;
        mCanceled = false;
        if (mYYBUrl != null) {
            startDownload(mYYBUrl, autoInstall);
            return;
        }
        // Without a cached URL, the server is asked first. A failed request reports STATE_FAILED
        // with a null url and that request's error code.
        post(new JSONObject().put("cmd", "yybUrl"), (errorCode, answer) -> {
            if (answer == null) {
                mDownloading = false;
                reportState(null, YYBDownloadListener.STATE_FAILED, errorCode);
            } else {
                mYYBUrl = answer.optString("yybUrl");
                startDownload(mYYBUrl, autoInstall);
            }
        });
    }

    /**
     * Only sets the flag. A cancel during the URL request lets download connect, read nothing,
     * then delete the temporary file and report STATE_CANCELED.
     */
    public void cancelYYBDownload() {
        mCanceled = true;
    }

    public void checkYYBDownloaded() {
        // mDownloading is also true during the URL request, so that phase reports
        // STATE_DOWNLOADING too.
        int state = mDownloading ? YYBDownloadListener.STATE_DOWNLOADING
                : yybFile().exists() ? YYBDownloadListener.STATE_SUCCEED : YYBDownloadListener.STATE_NOT_DOWNLOADED;
        reportState(mYYBUrl, state, 0);
    }

    /**
     * Also runs on the download thread when autoInstall is set. STATE_INSTALLING means only that
     * the installer was started; the install itself is not awaited.
     */
    public void startYYBInstallIfDownloaded() {
        File apk = yybFile();
        if (!apk.exists()) {
            reportState(mYYBUrl, YYBDownloadListener.STATE_NOT_DOWNLOADED, 0);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        handOff(intent);
        reportState(mYYBUrl, YYBDownloadListener.STATE_INSTALLING, 0);
    }

    /**
     * Asks the server for the app's push message and hands it to getListener. The built-in path
     * shows no message, so touchListener is not kept.
     */
    public void initPush(Context context, PushGetListener getListener, PushTouchListener touchListener)
            throws JSONException {
        // Sets the context itself, so push works even without init.
        mContext = context.getApplicationContext();
        SystemEnvironment.getInstance().setContext(mContext);
        mPushGetListener = getListener;
        post(new JSONObject().put("cmd", "push").put("packageName", mContext.getPackageName()), (errorCode, answer) -> {
            PushGetListener listener = mPushGetListener;
            if (listener != null) {
                listener.onPushMessage(errorCode, answer == null ? null : answer.optString("title"),
                        answer == null ? null : answer.optString("content"));
            }
        });
    }

    public void initPushDebug(Context context, PushGetListener getListener, PushTouchListener touchListener)
            throws JSONException {
        switchLog(true);
        initPush(context, getListener, touchListener);
    }

    /**
     * After a hand-off, reports a change of the app store's install state (installed meanwhile).
     */
    public void onActivityResume() {
        // -1 until the first handOff, so a resume before any hand-off reports nothing.
        if (mYYBStateAtHandOff < 0) {
            return;
        }
        int state = checkYYBInstallState();
        // Example: the store is missing at hand-off (1) and installed by resume (0). The listener
        // gets 0, which is stored, so the next resume stays quiet.
        if (state != mYYBStateAtHandOff) {
            mYYBStateAtHandOff = state;
            YYBDownloadListener listener = mDownloadListener;
            if (listener != null) {
                listener.onYYBInstallStateChanged(state);
            }
        }
    }

    /**
     * Running requests and downloads go on, but their callbacks find null listeners. mUpdate and
     * mYYBUrl are kept.
     */
    public void destroy() {
        NetworkMonitorReceiver.getInstance().removeListener(this);
        NetworkMonitorReceiver.getInstance().unregister();
        mUpdateListener = null;
        mDownloadListener = null;
        mPushGetListener = null;
    }

    @Override
    public void onNetworkChanged() {
        // mCheckFailed stays true until a check succeeds, so each network change retries.
        if (mCheckFailed) {
            try {
                checkSelfUpdate();
            } catch (Exception e) {
                DebugLog.error(TAG, "re-check failed: " + e);
            }
        }
    }

    /**
     * The state is recorded before leaving the app, as the baseline for onActivityResume.
     */
    private void handOff(Intent intent) {
        mYYBStateAtHandOff = checkYYBInstallState();
        // mContext is an application context, not an activity, so starting an activity from it
        // needs FLAG_ACTIVITY_NEW_TASK.
        mContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private File yybFile() {
        return new File(mContext.getFilesDir(), YYB_FILE);
    }

    /**
     * Each request gets its own HttpRequestState, but they share one single-thread executor, so
     * requests run one at a time.
     */
    private void post(JSONObject request, final Answer answer) {
        new HttpRequestState((response, errorCode) -> {
            JSONObject json = null;
            // A reply of {"ret":0,...} passes. A missing ret (read as -1), a non-zero ret, or text
            // that is not JSON becomes 701 with a null answer. Non-zero codes from
            // HttpRequestState pass through unchanged.
            if (errorCode == 0) {
                try {
                    json = new JSONObject(new String(response, StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    DebugLog.error(TAG, "bad answer: " + e);
                }
                if (json == null || json.optInt("ret", -1) != 0) {
                    json = null;
                    errorCode = 701;
                }
            }
            answer.onAnswer(errorCode, json);
        }).send(request.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void startDownload(final String url, final boolean autoInstall) {
        // Runs outside the request executor, so a long download does not hold up other requests.
        // Progress and state callbacks come on this thread.
        new Thread(() -> {
            int state = download(url);
            if (state == YYBDownloadListener.STATE_SUCCEED && autoInstall) {
                startYYBInstallIfDownloaded();
            }
        }, "TMSelfUpdateYYBDownload").start();
    }

    /**
     * Downloads into a temporary file that becomes YYB_FILE when complete; reports and returns the
     * end state.
     */
    private int download(String url) {
        reportState(url, YYBDownloadListener.STATE_DOWNLOADING, 0);
        File tmp = new File(mContext.getFilesDir(), YYB_FILE + ".tmp");
        // Stays FAILED unless the cancel path or the rename path changes it.
        int state = YYBDownloadListener.STATE_FAILED;
        int errorCode = 0;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // Any status other than 200 ends as STATE_FAILED with 701.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = 701;
            } else {
                // -1 when the server sends no length, matching the progress callback's contract.
                long total = connection.getContentLength();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[8192];
                    long received = 0;
                    int n;
                    while (!mCanceled && (n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        received += n;
                        YYBDownloadListener listener = mDownloadListener;
                        if (listener != null) {
                            listener.onDownloadYYBProgressChanged(url, received, total);
                        }
                    }
                }
                // Checked after try-with-resources has closed both streams, so the rename sees the
                // fully written file.
                if (mCanceled) {
                    tmp.delete();
                    state = YYBDownloadListener.STATE_CANCELED;
                } else if (tmp.renameTo(yybFile())) {
                    state = YYBDownloadListener.STATE_SUCCEED;
                } else {
                    // A failed rename leaves the temporary file and reports 604.
                    errorCode = 604;
                }
            }
        } catch (IOException e) {
            DebugLog.error(TAG, "download failed: " + e);
            tmp.delete();
            // A refused connection gives 1 and a 30-second connect or read timeout gives 602; any
            // other IOException, including a malformed URL, gives 604.
            errorCode = e instanceof ConnectException ? 1 : e instanceof SocketTimeoutException ? 602 : 604;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared before the final report, so a listener reacting to the end state can start a
            // new download.
            mDownloading = false;
        }
        reportState(url, state, errorCode);
        return state;
    }

    /**
     * Copies the listener to a local first, as the other callbacks do.
     */
    private void reportState(String url, int state, int errorCode) {
        YYBDownloadListener listener = mDownloadListener;
        if (listener != null) {
            listener.onDownloadYYBStateChanged(url, state, errorCode);
        }
    }
}

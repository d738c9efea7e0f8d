/*
 * Turns share requests into platform sends and folds every outcome into one ShareCallBack report.
 * Image shares save the bitmap to a cache file and hand its path to the QQ or WX manager. Link
 * shares pass the URL on, and for WX the icon bytes are fetched on a background looper first. A WX
 * send yields a transaction id that mWXTransactions keeps until checkWXCallBack matches its
 * answer, while QQ answers are matched only by request code. init must run before any share,
 * because both handlers are created there.
 */
package com.tencent.ysdk.shell.module.share.impl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.tencent.ysdk.framework.common.BaseRet;
import com.tencent.ysdk.module.share.ShareCallBack;
import com.tencent.ysdk.module.share.impl.IScreenImageCapturer;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.ui.res.Res;
import com.tencent.ysdk.shell.libware.util.YSDKTextUtils;
import com.tencent.ysdk.shell.module.BaseModuleSelfCheck;
import com.tencent.ysdk.shell.module.Module;
import com.tencent.ysdk.shell.module.ModuleManager;
import com.tencent.ysdk.shell.module.share.ShareInterface;
import com.tencent.ysdk.shell.module.user.impl.wx.WXUserModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The "share" module. share and captureScreen show SharePanelView over the current activity and
 * send the tapped target's share; the shareTo... methods send directly. WX answers through
 * checkWXCallBack and QQ through onActivityResult; the ShareCallBack hears of each share once.
 */
public class ShareModule extends Module implements ShareInterface {
    private static final String LOG_TAG = "YSDK_SHARE";
    private static final String PANEL_LAYOUT = "com_tencent_ysdk_share_panel_view_land";
    private static final String SHARE_IMAGE_FILE = "ysdk_share_image.png";

    /**
     * These platform codes are copied into BaseRet.platform. NONE marks failures that happen
     * before a target is chosen, such as a missing screenshot or activity.
     */
    private static final int PLATFORM_NONE = 0;
    private static final int PLATFORM_QQ = 1;
    private static final int PLATFORM_WX = 2;

    /**
     * Internal outcome codes, which notifyShare maps to onSuccess, onCancel or onError and to a
     * ret of 0 or 1.
     */
    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_CANCEL = 1;
    private static final int RESULT_ERROR = 2;

    /**
     * Null until regShareCallBack is called; outcomes reached before then are only logged.
     */
    private ShareCallBack mShareCallBack = null;
    private IScreenImageCapturer mScreenCapturer = null;
    /**
     * The panel last shown, kept so that the next showPanel can close it first. It is only touched
     * on the UI looper.
     */
    private SharePanelView mSharePanelView = null;
    private final ShareManagerQQ mShareManagerQQ = new ShareManagerQQ();
    /**
     * WX share transactions sent and not yet answered.
     */
    private final Set<String> mWXTransactions = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Looper 0 carries the panel work and looper 1 the icon download. Both handlers stay null
     * until init, so the share calls need init first.
     */
    private Handler mUiHandler = null;
    private Handler mBgHandler = null;

    public ShareModule() {
        name = "share";
    }

    @Override
    public void init() {
        super.init();
        mUiHandler = new Handler(YSDKSystem.getInstance().getLooper(0));
        mBgHandler = new Handler(YSDKSystem.getInstance().getLooper(1));
    }

    @Override
    protected void selfCheck() {
        // A 0 id means the layout was not found. The check only logs, so the direct shareTo...
        // methods still work without the panel.
        if (Res.layout(PANEL_LAYOUT) == 0) {
            BaseModuleSelfCheck.printConfigErrorInfo("layout " + PANEL_LAYOUT + " is missing, the share panel can't show");
        }
    }

    @Override
    public void regShareCallBack(ShareCallBack shareCallBack) {
        mShareCallBack = shareCallBack;
    }

    @Override
    public void setScreenCapturer(IScreenImageCapturer imageCapturer) {
        mScreenCapturer = imageCapturer;
    }

    @Override
    public void share(Bitmap image, String title, String content, String scene) {
        Logger.d(LOG_TAG, "share scene: " + scene);
        showPanel(false, image, title, content, scene);
    }

    @Override
    public void captureScreen() {
        // A missing capturer and a capturer that returns null are treated alike: one error report
        // with PLATFORM_NONE and no panel.
        Bitmap screenshot = mScreenCapturer == null ? null : mScreenCapturer.captureImage();
        Logger.d(LOG_TAG, "captureScreen " + screenshot);
        if (screenshot == null) {
            notifyShare(RESULT_ERROR, PLATFORM_NONE, -1, "no screenshot: setScreenCapturer first");
            return;
        }
        // The screenshot panel has an empty title, content and scene, so a target tapped there
        // shares the bare image.
        showPanel(true, screenshot, "", "", "");
    }

    /**
     * Shows a new panel on the UI thread over the current activity, closing one still shown.
     */
    private void showPanel(final boolean isScreenCap, final Bitmap image, final String title,
                           final String content, final String scene) {
        // Posted because the panel is a view on the current activity and must be built on the UI
        // looper. The activity is read when the task runs, not at call time.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = YSDKSystem.getInstance().getActivity();
                if (activity == null) {
                    notifyShare(RESULT_ERROR, PLATFORM_NONE, -1, "no activity to show the share panel");
                    return;
                }
                // A non-null parent means the old panel is still attached, and hiding it keeps two
                // panels from stacking. A detached panel is simply replaced.
                if (mSharePanelView != null && mSharePanelView.getParent() != null) {
                    mSharePanelView.hideSharePanel();
                }
                mSharePanelView = new SharePanelView(activity);
                mSharePanelView.setIsScreenCap(isScreenCap);
                if (isScreenCap) {
                    mSharePanelView.setScreenCap(image);
                }
                // Each tap forwards the captured image, title, content and scene to the matching
                // direct share, so a panel share takes the same path and reporting as a direct
                // one.
                mSharePanelView.regShareClickListener(new SharePanelView.OnShareClickListener() {
                    @Override
                    public void onShareBBS() {
                        // The forum target always reports an error.
                        notifyShare(RESULT_ERROR, PLATFORM_NONE, -1, "forum share is not available");
                    }

                    @Override
                    public void onShareWX() {
                        shareToWXFriend(image, title, content, scene);
                    }

                    @Override
                    public void onShareWX_Timeline() {
                        shareToWXTimeline(image, title, content, scene);
                    }

                    @Override
                    public void onShareQQ() {
                        shareToQQFriend(image, title, content, scene);
                    }

                    @Override
                    public void onShareQZone() {
                        shareToQZone(image, title, content, scene);
                    }
                });
                mSharePanelView.showSharePanel();
            }
        });
    }

    @Override
    public void shareToWXFriend(Bitmap image, String title, String content, String scene) {
        Logger.d(LOG_TAG, "shareToWXFriend scene: " + scene);
        shareToWX(false, image, title, content);
    }

    @Override
    public void shareToWXTimeline(Bitmap image, String title, String content, String scene) {
        Logger.d(LOG_TAG, "shareToWXTimeline scene: " + scene);
        shareToWX(true, image, title, content);
    }

    private void shareToWX(boolean timeline, Bitmap image, String title, String content) {
        // getShareManagerWX and saveImage each report their own failure, so a null here ends the
        // share with exactly one error. The image is not written when WX is missing.
        ShareManagerWX wx = getShareManagerWX();
        File file = wx == null ? null : saveImage(image, PLATFORM_WX);
        if (file != null) {
            // The manager returns a transaction id, or null when WX could not start. onWXSent
            // records the id for checkWXCallBack or reports the error.
            onWXSent(timeline ? wx.shareToTimeLine(file, title, content) : wx.shareToFriend(file, title, content));
        }
    }

    @Override
    public void shareURLToWXFriend(String url, String title, String content, String iconUrl, String scene) {
        Logger.d(LOG_TAG, "shareURLToWXFriend scene: " + scene);
        shareURLToWX(false, url, title, content, iconUrl);
    }

    @Override
    public void shareURLToWXTimeline(String url, String title, String content, String iconUrl, String scene) {
        Logger.d(LOG_TAG, "shareURLToWXTimeline scene: " + scene);
        shareURLToWX(true, url, title, content, iconUrl);
    }

    private void shareURLToWX(final boolean timeline, final String url, final String title,
                              final String content, final String iconUrl) {
        // The lookup runs on the caller's thread, so a missing WX is reported before any
        // background work starts.
        final ShareManagerWX wx = getShareManagerWX();
        if (wx == null) {
            return;
        }
        // The icon is read over the network, so off the caller's thread.
        mBgHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null icon (an empty URL or a failed download) still sends the link, only
                // without a thumbnail.
                byte[] icon = loadIcon(iconUrl);
                onWXSent(timeline ? wx.shareURLToWXTimeline(icon, title, content, url)
                        : wx.shareURLToFriend(icon, title, content, url));
            }
        });
    }

    @Override
    public void shareToQQFriend(Bitmap image, String title, String content, String scene) {
        Logger.d(LOG_TAG, "shareToQQFriend scene: " + scene);
        File file = saveImage(image, PLATFORM_QQ);
        if (file != null) {
            // This call only says whether QQ started; the result arrives later through
            // onActivityResult.
            onQQSent(mShareManagerQQ.shareToFriend(title, content, file.getPath()));
        }
    }

    @Override
    public void shareToQZone(Bitmap image, String title, String content, String scene) {
        Logger.d(LOG_TAG, "shareToQZone scene: " + scene);
        File file = saveImage(image, PLATFORM_QQ);
        if (file != null) {
            onQQSent(mShareManagerQQ.shareToQZone(title, content, file.getPath()));
        }
    }

    @Override
    public void shareURLToQQFriend(String url, String title, String content, String iconUrl, String scene) {
        Logger.d(LOG_TAG, "shareURLToQQFriend scene: " + scene);
        // QQ link shares pass the icon URL on unread, so no background work is needed.
        onQQSent(mShareManagerQQ.shareURLToFriend(url, title, content, iconUrl));
    }

    @Override
    public void shareURLToQZone(String url, String title, String content, String iconUrl, String scene) {
        Logger.d(LOG_TAG, "shareURLToQZone scene: " + scene);
        onQQSent(mShareManagerQQ.shareURLToQZone(url, title, content, iconUrl));
    }

    /**
     * True for WX's answer to a share this module sent and has not yet been told of.
     */
    @Override
    public boolean checkWXCallBack(Intent intent) {
        // There are three gates: a non-null intent, a "wx_callback" of "onResp", and a transaction
        // this module added. remove both tests for the id and consumes it, so a repeated answer
        // for the same transaction returns false and is not reported twice. A missing transaction
        // extra never matches, since onWXSent adds no null.
        if (intent == null || !"onResp".equals(intent.getStringExtra("wx_callback"))
                || !mWXTransactions.remove(intent.getStringExtra("wx_transaction"))) {
            return false;
        }
        int errCode = intent.getIntExtra("wx_errCode", 0);
        Logger.d(LOG_TAG, "WX share answer errCode: " + errCode);
        // Example: errCode 0 goes to onSuccess, -2 goes to onCancel, and -4 goes to onError with
        // flag -4. An intent without "wx_errCode" reads as 0.
        if (errCode == 0) {
            notifyShare(RESULT_SUCCESS, PLATFORM_WX, errCode, "WX share success");
        } else if (errCode == -2) {
            notifyShare(RESULT_CANCEL, PLATFORM_WX, errCode, "WX share canceled");
        } else {
            notifyShare(RESULT_ERROR, PLATFORM_WX, errCode, "WX share failed");
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the two QQ share request codes are handled; any other result is left alone with no
        // report.
        if (requestCode != Tencent.REQUEST_SHARE_QQ && requestCode != Tencent.REQUEST_SHARE_QZONE) {
            return;
        }
        Logger.d(LOG_TAG, "QQ share answer resultCode: " + resultCode);
        // resultCode is copied into flag. RESULT_OK (-1) reports success, RESULT_CANCELED (0)
        // reports a cancel, and anything else, such as 1, reports an error.
        if (resultCode == Activity.RESULT_OK) {
            notifyShare(RESULT_SUCCESS, PLATFORM_QQ, resultCode, "QQ share success");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            notifyShare(RESULT_CANCEL, PLATFORM_QQ, resultCode, "QQ share canceled");
        } else {
            notifyShare(RESULT_ERROR, PLATFORM_QQ, resultCode, "QQ share failed");
        }
    }

    /**
     * Built on the WX user module's IWXAPI; null, told to the callback, when there is none.
     */
    private ShareManagerWX getShareManagerWX() {
        // The WX API belongs to the "user_wx" module. If that module is absent, is of another
        // type, or its platform object is not an IWXAPI, the share reports "WX is not available".
        Module wxModule = ModuleManager.getInstance().getModuleByName("user_wx");
        Object wxApi = wxModule instanceof WXUserModule ? ((WXUserModule) wxModule).getPlatformObject() : null;
        if (!(wxApi instanceof IWXAPI)) {
            notifyShare(RESULT_ERROR, PLATFORM_WX, -1, "WX is not available");
            return null;
        }
        return new ShareManagerWX((IWXAPI) wxApi);
    }

    private void onWXSent(String transaction) {
        if (transaction == null) {
            notifyShare(RESULT_ERROR, PLATFORM_WX, -1, "WX could not be started");
        } else {
            mWXTransactions.add(transaction);
        }
    }

    /**
     * Only a failure to start is reported here; the outcome of a started QQ share comes from
     * onActivityResult.
     */
    private void onQQSent(boolean sent) {
        if (!sent) {
            notifyShare(RESULT_ERROR, PLATFORM_QQ, -1, "QQ could not be started");
        }
    }

    /**
     * Writes the image as PNG to the app's cache, where WX / QQ read it; null, told to the
     * callback, when it can't be written.
     */
    private File saveImage(Bitmap image, int platform) {
        // Every share writes to the same file name, so each image overwrites the last one in the
        // cache directory.
        File file = new File(YSDKSystem.getInstance().getApplicationContext().getCacheDir(), SHARE_IMAGE_FILE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A false return from compress and any exception, a null image included, both fall
            // through to the single error report below.
            if (image.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return file;
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, e);
        }
        // The platform passed in tags the error, so the callback knows which target failed.
        notifyShare(RESULT_ERROR, platform, -1, "share image could not be saved");
        return null;
    }

    /**
     * The icon's bytes as the share thumbnail; null (no thumbnail) when there is none or it can't
     * be read.
     */
    private byte[] loadIcon(String iconUrl) {
        // An empty URL means no thumbnail rather than an error; icon failures never produce a
        // report.
        if (YSDKTextUtils.ckIsEmpty(iconUrl)) {
            return null;
        }
        // try-with-resources closes the stream on both paths. The loop reads to the end in 4 KB
        // chunks, so the whole icon is held in memory.
        try (InputStream in = new URL(iconUrl).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            Logger.e(LOG_TAG, e);
            return null;
        }
    }

    private void notifyShare(int result, int platform, int flag, String msg) {
        BaseRet ret = new BaseRet();
        // Cancel and error both yield ret 1, and the callback method called is what tells them
        // apart. flag holds the platform's own code, or -1 for a local failure.
        ret.ret = result == RESULT_SUCCESS ? 0 : 1;
        ret.flag = flag;
        ret.msg = msg;
        ret.platform = platform;
        Logger.d(LOG_TAG, ret.toString());
        if (mShareCallBack == null) {
            Logger.w(LOG_TAG, "no ShareCallBack registered");
        } else if (result == RESULT_SUCCESS) {
            mShareCallBack.onSuccess(ret);
        } else if (result == RESULT_CANCEL) {
            mShareCallBack.onCancel(ret);
        } else {
            mShareCallBack.onError(ret);
        }
    }
}

/*
 * Exposes the public share API as a lazily built singleton that forwards every call to the module
 * registered under the name "share". getInstance looks that module up once, with double-checked
 * locking on the class, and keeps it only if it implements ShareInterface. When the lookup fails,
 * the share, capture and callback methods do nothing and checkWXCallBack returns false, so callers
 * get no error signal.
 */
package com.tencent.ysdk.shell.module.share;

import android.content.Intent;
import android.graphics.Bitmap;

import com.tencent.ysdk.framework.verification.YSDKSupportVersion;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.module.share.IShareApi;
import com.tencent.ysdk.module.share.ShareCallBack;
import com.tencent.ysdk.module.share.impl.IScreenImageCapturer;
import com.tencent.ysdk.shell.module.Module;
import com.tencent.ysdk.shell.module.ModuleManager;

@YSDKSupportVersion("1.3.7")
public class ShareApiImpl implements IShareApi {

    /**
     * Set only inside getInstance, before the instance is published. Stays null when the module
     * manager or the share module is missing, or when the module has the wrong type.
     */
    private ShareInterface shareInterface = null;
    /**
     * volatile so that a thread reading this field outside the lock sees a fully built instance
     * with shareInterface already assigned.
     */
    private static volatile ShareApiImpl instance;

    private ShareApiImpl() {
    }

    public static ShareApiImpl getInstance() {
        if (instance == null)
            synchronized (ShareApiImpl.class) {
                if (instance == null) {
                    // The instance is filled in through a local variable and assigned to the
                    // shared field only at the end, so no thread can see it before shareInterface
                    // is set.
                    ShareApiImpl impl = new ShareApiImpl();
                    ModuleManager moduleMgr = ModuleManager.getInstance();
                    // A null module manager skips the lookup without logging. The instance is
                    // still published with no delegate and is never rebuilt later.
                    if (moduleMgr != null) {
                        Module moduleTmp = moduleMgr.getModuleByName("share");
                        // The instanceof test already rejects null, so a missing module and a
                        // mistyped one both take the logging branch below.
                        if (moduleTmp != null && moduleTmp instanceof ShareInterface) {
                            impl.shareInterface = (ShareInterface) moduleTmp;
                            Logger.d("YSDK_DOCTOR", "ShareApi");
                        } else {
                            Logger.d("YSDK_DOCTOR", "ShareApi module is bad");
                        }
                    }
                    instance = impl;
                }
            }
        return instance;
    }

    @Override
    public void captureScreen() {
        if (null != shareInterface)
            shareInterface.captureScreen();
    }

    /**
     * Returns false without looking at the intent when there is no share module, so the caller
     * treats the intent as not being a WX callback.
     */
    @Override
    public boolean checkWXCallBack(Intent intent) {
        if (null != shareInterface) {
            return shareInterface.checkWXCallBack(intent);
        }
        return false;
    }

    /**
     * Forwarded so the share module can pick up results of activities it started. Does nothing
     * without a module.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != shareInterface)
            shareInterface.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void regShareCallBack(ShareCallBack shareCallBack) {
        if (null != shareInterface)
            shareInterface.regShareCallBack(shareCallBack);
    }

    @Override
    public void setScreenCapturer(IScreenImageCapturer imageCapturer) {
        if (null != shareInterface)
            shareInterface.setScreenCapturer(imageCapturer);
    }

    /**
     * Each share method is a plain pass-through with no checks of its own. A null image or null
     * strings are handed on as given.
     */
    @Override
    public void share(Bitmap image, String title, String content, String scene) {
        if (null != shareInterface)
            shareInterface.share(image, title, content, scene);
    }

    @Override
    public void shareToQQFriend(Bitmap image, String title, String content, String scene) {
        if (null != shareInterface)
            shareInterface.shareToQQFriend(image, title, content, scene);
    }

    @Override
    public void shareToQZone(Bitmap image, String title, String content, String scene) {
        if (null != shareInterface)
            shareInterface.shareToQZone(image, title, content, scene);
    }

    @Override
    public void shareToWXFriend(Bitmap image, String title, String content, String scene) {
        if (null != shareInterface)
            shareInterface.shareToWXFriend(image, title, content, scene);
    }

    @Override
    public void shareToWXTimeline(Bitmap image, String title, String content, String scene) {
        if (null != shareInterface)
            shareInterface.shareToWXTimeline(image, title, content, scene);
    }

    @Override
    public void shareURLToQQFriend(String url, String title, String content, String iconUrl, String scene) {
        if (null != shareInterface)
            shareInterface.shareURLToQQFriend(url, title, content, iconUrl, scene);
    }

    @Override
    public void shareURLToQZone(String url, String title, String content, String iconUrl, String scene) {
        if (null != shareInterface)
            shareInterface.shareURLToQZone(url, title, content, iconUrl, scene);
    }

    @Override
    public void shareURLToWXFriend(String url, String title, String content, String iconUrl, String scene) {
        if (null != shareInterface)
            shareInterface.shareURLToWXFriend(url, title, content, iconUrl, scene);
    }

    @Override
    public void shareURLToWXTimeline(String url, String title, String content, String iconUrl, String scene) {
        if (null != shareInterface)
            shareInterface.shareURLToWXTimeline(url, title, content, iconUrl, scene);
    }
}

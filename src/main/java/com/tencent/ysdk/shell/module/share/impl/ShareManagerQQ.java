package com.tencent.ysdk.shell.module.share.impl;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.libware.file.Logger;

/**
 * QQ and QZone sharing entry points. The image variants take a title, summary and image URL, and
 * the URL variants also take a target URL.
 */
public class ShareManagerQQ {
    // TAG
    private final static String LOG_TAG = "YSDK_SHARE_QQ";

    private Tencent mTencent;
    private Bundle params;

    private static final String SHARE_TYPE_IMAGE = "image";
    private static final String SHARE_TYPE_URL = "url";

    /**
     * 用Bundle方式分享图片 - QQ
     *
     * @param title：      share title
     * @param summary：    share discription
     * @param imageUrl：   preview imgeurl and downloaded imgurl
     * @return false when QQ could not be started
     */
    public boolean shareToFriend(final String title, final String summary, final String imageUrl) {
        return share(false, SHARE_TYPE_IMAGE, title, summary, imageUrl, null);
    }

    /**
     * 用Bundle方式分享图片 - QZone
     *
     * @param title：      share title
     * @param summary：    share discription
     * @param imageUrl：   preview imgeurl and downloaded imgurl
     * @return false when QQ could not be started
     */
    public boolean shareToQZone(final String title, final String summary, final String imageUrl) {
        return share(true, SHARE_TYPE_IMAGE, title, summary, imageUrl, null);
    }

    /**
     * 用Bundle方式分享URL(包括封面Icon)
     *
     * @param targetUrl： target URL when selected
     * @param title：     share title
     * @param summary：   share discription
     * @param imageUrl：  preview imgeurl and downloaded imgurl
     * @return false when QQ could not be started
     */
    public boolean shareURLToFriend(final String targetUrl, final String title, final String summary, final String imageUrl) {
        return share(false, SHARE_TYPE_URL, title, summary, imageUrl, targetUrl);
    }

    /**
     * 用Bundle方式分享URL(包括封面Icon)
     *
     * @param targetUrl： target URL when selected
     * @param title：     share title
     * @param summary：   share discription
     * @param imageUrl：  preview imgeurl and downloaded imgurl
     * @return false when QQ could not be started
     */
    public boolean shareURLToQZone(final String targetUrl, final String title, final String summary, final String imageUrl) {
        return share(true, SHARE_TYPE_URL, title, summary, imageUrl, targetUrl);
    }

    /**
     * QQ answers through the current activity's onActivityResult (Tencent.REQUEST_SHARE_QQ / QZONE).
     */
    private boolean share(boolean toQZone, String type, String title, String summary, String imageUrl, String targetUrl) {
        params = new Bundle();
        params.putString("share_type", type);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("image_url", imageUrl);
        params.putString("target_url", targetUrl);
        if (mTencent == null) {
            mTencent = new Tencent(YSDKSystem.getInstance().getQQAppId());
        }
        Logger.d(LOG_TAG, "share " + type + (toQZone ? " to QZone" : " to QQ"));
        Activity activity = YSDKSystem.getInstance().getActivity();
        return toQZone ? mTencent.shareToQzone(activity, params) : mTencent.shareToQQ(activity, params);
    }

}

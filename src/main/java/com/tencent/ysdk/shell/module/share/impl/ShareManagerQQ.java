package com.tencent.ysdk.shell.module.share.impl;

import android.os.Bundle;

/**
 * QQ and QZone sharing entry points. The image variants take a title, summary and image URL, and
 * the URL variants also take a target URL.
 */
public class ShareManagerQQ {
    // TAG
    private final static String LOG_TAG = "YSDK_SHARE_QQ";

    private Tencent mTencent;
    private Bundle params;

    /**
     * 用Bundle方式分享图片 - QQ
     *
     * @param title：      share title
     * @param summary：    share discription
     * @param imageUrl：   preview imgeurl and downloaded imgurl
     */
    public void shareToFriend(final String title, final String summary, final String imageUrl) {

    }

    /**
     * 用Bundle方式分享图片 - QZone
     *
     * @param title：      share title
     * @param summary：    share discription
     * @param imageUrl：   preview imgeurl and downloaded imgurl
     */
    public void shareToQZone(final String title, final String summary, final String imageUrl) {

    }

    /**
     * 用Bundle方式分享URL(包括封面Icon)
     *
     * @param targetUrl： target URL when selected
     * @param title：     share title
     * @param summary：   share discription
     * @param imageUrl：  preview imgeurl and downloaded imgurl
     */
    public void shareURLToFriend(final String targetUrl, final String title, final String summary, final String imageUrl) {
    }

    /**
     * 用Bundle方式分享URL(包括封面Icon)
     *
     * @param targetUrl： target URL when selected
     * @param title：     share title
     * @param summary：   share discription
     * @param imageUrl：  preview imgeurl and downloaded imgurl
     */
    public void shareURLToQZone(final String targetUrl, final String title, final String summary, final String imageUrl) {
    }

}

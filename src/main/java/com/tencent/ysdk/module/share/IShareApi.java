package com.tencent.ysdk.module.share;

import android.content.Intent;
import android.graphics.Bitmap;

import com.tencent.ysdk.module.share.impl.IScreenImageCapturer;

/**
 * The game's share API: a picker panel, direct shares of an image or a URL to WeChat friends /
 * timeline and QQ friends / QZone, and the answers of those apps.
 */
public interface IShareApi {
    void captureScreen();

    boolean checkWXCallBack(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void regShareCallBack(ShareCallBack shareCallBack);

    void setScreenCapturer(IScreenImageCapturer imageCapturer);

    void share(Bitmap image, String title, String content, String scene);

    void shareToQQFriend(Bitmap image, String title, String content, String scene);

    void shareToQZone(Bitmap image, String title, String content, String scene);

    void shareToWXFriend(Bitmap image, String title, String content, String scene);

    void shareToWXTimeline(Bitmap image, String title, String content, String scene);

    void shareURLToQQFriend(String url, String title, String content, String iconUrl, String scene);

    void shareURLToQZone(String url, String title, String content, String iconUrl, String scene);

    void shareURLToWXFriend(String url, String title, String content, String iconUrl, String scene);

    void shareURLToWXTimeline(String url, String title, String content, String iconUrl, String scene);
}

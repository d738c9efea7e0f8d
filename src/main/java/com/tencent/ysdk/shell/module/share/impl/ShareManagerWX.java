package com.tencent.ysdk.shell.module.share.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * WX share class 微信分享接口，主要包含文件压缩 和 分享代码
 */
public class ShareManagerWX {

    /**
     * Held as passed to the constructor, which may be null.
     */
    private IWXAPI mWXApi;

    public ShareManagerWX(IWXAPI mWXApi) {
        this.mWXApi = mWXApi;
     }


    // --zipFile
    private static final int THUMB_SIZE = 150;
    /**
     * Every share sent to WX has this prefix plus a counter as its transaction; WX echoes it back.
     */
    public static final String SHARE_TRANSACTION = "YSDKShare_";
    private static final AtomicInteger sShareCount = new AtomicInteger();
    // compress
    private byte[] bitmapToArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        byte[] result = out.toByteArray();
        try {
            // A close failure is only printed. The bytes are already copied into the result.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * RGB_565 uses 2 bytes per pixel and drops alpha. decodeFile gives null when the file can't be
     * decoded.
     */
    private Bitmap fileToBitmap(File file) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(file.getPath(), opts);
    }

    /**
     * 用Bundle方式分享本地图片 - WX
     *
     * @param image： bitmap file
     * @param title： share title
     * @param desc：  share discription
     * @return the transaction sent, or null when the image can't be decoded or WX could not be started
     */
    public String shareToFriend(final File image, final String title, final String desc) {
        Bitmap thumbBmp = fileToBitmap(image);
        if (thumbBmp == null) {
            return null;
        }

        // in W * H
        int bW = thumbBmp.getWidth();
        int bH = thumbBmp.getHeight();
        // get scale to 150 x 150
        float scaleX = bW > bH ? (float) bW / THUMB_SIZE : (float) bH / THUMB_SIZE;
        if (scaleX > 1) {
            thumbBmp = Bitmap.createScaledBitmap(thumbBmp, (int) (bW / scaleX), (int) (bH / scaleX), true);
        }
        return sendReq(image.getPath(), bitmapToArray(thumbBmp), title, desc, null, IWXAPI.SCENE_SESSION);
    }

    /**
     * 用Bundle方式分享图片 - WX Friend Circle
     *
     * @param image： bitmap file
     * @param title： share title
     * @param desc：  share discription
     * @return the transaction sent, or null when the image can't be decoded or WX could not be started
     */
    public String shareToTimeLine(final File image, final String title, final String desc) {
        Bitmap thumbBmp = fileToBitmap(image);
        if (thumbBmp == null) {
            return null;
        }

        // in W * H
        int bW = thumbBmp.getWidth();
        int bH = thumbBmp.getHeight();

        // get scale to 150 x 150
        float scaleX = bW > bH ? (float) bW / THUMB_SIZE : (float) bH / THUMB_SIZE;

        if (scaleX > 1) {
            thumbBmp = Bitmap.createScaledBitmap(thumbBmp, (int) (bW / scaleX), (int) (bH / scaleX), true);
        }
        return sendReq(image.getPath(), bitmapToArray(thumbBmp), title, desc, null, IWXAPI.SCENE_TIMELINE);
    }

    /**
     * 分享url Friend
     * @param bitImage
     * @param title
     * @param summary
     * @param url
     * @return the transaction sent, or null when WX could not be started
     */
    public String shareURLToFriend(final byte[] bitImage , final String title ,final String summary , final String url) {
        return sendReq(null, bitImage, title, summary, url, IWXAPI.SCENE_SESSION);
    }

    /**
     * 分享url Friend Timeline
     * @param bitImage
     * @param title
     * @param summary
     * @param url
     * @return the transaction sent, or null when WX could not be started
     */
    public String shareURLToWXTimeline(final byte[] bitImage ,final String title ,final String summary,final String url){
        return sendReq(null, bitImage, title, summary, url, IWXAPI.SCENE_TIMELINE);
    }

    private String sendReq(String imagePath, byte[] thumb, String title, String desc, String url, int scene) {
        Bundle req = new Bundle();
        req.putString("wx_image_path", imagePath);
        req.putByteArray("wx_thumb_data", thumb);
        req.putString("wx_title", title);
        req.putString("wx_description", desc);
        req.putString("wx_url", url);
        req.putInt("wx_scene", scene);
        String transaction = SHARE_TRANSACTION + sShareCount.incrementAndGet();
        return mWXApi.sendReq(IWXAPI.REQ_SHARE, transaction, req) ? transaction : null;
    }

}

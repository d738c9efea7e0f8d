package com.tencent.ysdk.shell.module.share.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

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
        Bitmap bitmap = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmap = BitmapFactory.decodeFile(file.getPath(), opts);
        return bitmap;
    }

    /**
     * 用Bundle方式分享本地图片 - WX
     *
     * @param image： bitmap file
     * @param title： share title
     * @param desc：  share discription
     */
    public void shareToFriend(final File image, final String title, final String desc) {
        Bitmap thumbBmp = fileToBitmap(image);

        // in W * H
        int bW = thumbBmp.getWidth();
        int bH = thumbBmp.getHeight();
        // get scale to 150 x 150
        float scaleX = bW > bH ? (float) (bW / THUMB_SIZE) : (float) (bH / THUMB_SIZE);
        if (scaleX > 1) {
        }
    }

    /**
     * 用Bundle方式分享图片 - WX Friend Circle
     *
     * @param image： bitmap file
     * @param title： share title
     * @param desc：  share discription
     */
    public void shareToTimeLine(final File image, final String title, final String desc) {
        Bitmap thumbBmp = fileToBitmap(image);

        // in W * H
        int bW = thumbBmp.getWidth();
        int bH = thumbBmp.getHeight();

        // get scale to 150 x 150
        float scaleX = bW > bH ? (float) (bW / THUMB_SIZE) : (float) (bH / THUMB_SIZE);

        if (scaleX > 1) {
        }
    }

    /**
     * 分享url Friend
     * @param bitImage
     * @param title
     * @param summary
     * @param url
     */
    public void shareURLToFriend(final byte[] bitImage , final String title ,final String summary , final String url) {
    }

    /**
     * 分享url Friend Timeline
     * @param bitImage
     * @param title
     * @param summary
     * @param url
     */
    public void shareURLToWXTimeline(final byte[] bitImage ,final String title ,final String summary,final String url){
    }

}

/*
 * Caches the signed-in player's open id, nickname, avatar URL and decoded avatar bitmap in a
 * lazily created singleton. setPlayerInfo fills the cache; the getters and setHeadBitmapToImgView
 * hand it out only when the given or logged-in open id matches the cached one. logout drops the
 * whole instance, so the next getInstance starts with empty fields.
 */
package com.tencent.ysdk.shell.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.shell.libware.util.YSDKTextUtils;
import com.tencent.ysdk.shell.module.user.UserApi;

import java.io.InputStream;
import java.net.URL;

public class YSDKPlayer {

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile YSDKPlayer instance;
    private String mOpenId = "";
    private String mNickname = "";
    private String mPictureMiddle = "";
    private Bitmap mBitmap = null;

    private YSDKPlayer() {
    }

    public static YSDKPlayer getInstance() {
        if (instance == null) {
            synchronized (YSDKPlayer.class) {
                if (instance == null) {
                    instance = new YSDKPlayer();
                }
            }
        }
        return instance;
    }

    /**
     * The result depends on the open id of the current login record matching the cached one; an
     * empty or different id yields "".
     */
    public String getNickname(String openId) {
        String nickname = "";
        UserLoginRet loginRecord = UserApi.getInstance().getLoginRecord();
        if (!YSDKTextUtils.ckIsEmpty(loginRecord.open_id)) {
            if (loginRecord.open_id.equals(this.mOpenId)) {
                nickname = this.mNickname;
            }
        }
        return nickname;
    }

    /**
     * Returns "" for an empty open id or one that differs from the cached id.
     */
    public String getPictureUrl(String openId) {
        String pictureUrl = "";
        if (!YSDKTextUtils.ckIsEmpty(openId)) {
            if (openId.equals(this.mOpenId)) {
                pictureUrl = this.mPictureMiddle;
            }
        }
        return pictureUrl;
    }

    /**
     * Clears the singleton reference: holders of the old instance keep its data, but getInstance
     * builds a new, empty one.
     */
    public void logout() {
        instance = null;
    }

    /**
     * A cached bitmap is posted straight to the view; otherwise the avatar URL is downloaded and
     * decoded on a new thread, cached and then posted. Nothing happens when the login's open id
     * does not match or no URL is cached.
     */
    public void setHeadBitmapToImgView(final ImageView img) {
        UserLoginRet loginRecord = UserApi.getInstance().getLoginRecord();
        if (!YSDKTextUtils.ckIsEmpty(loginRecord.open_id)) {
            if (loginRecord.open_id.equals(this.mOpenId)) {
                if (this.mBitmap != null) {
                    // post runs setImageBitmap on the view's UI thread, where views must be
                    // changed.
                    img.post(new Runnable() {
                        public void run() {
                            img.setImageBitmap(mBitmap);
                        }
                    });
                } else {
                    if (!YSDKTextUtils.ckIsEmpty(mPictureMiddle)) {
                        new Thread(new Runnable() {
                            public void run() {
                                try (InputStream in = new URL(mPictureMiddle).openStream()) {
                                    Bitmap bm = BitmapFactory.decodeStream(in);
                                    // A stream that does not decode leaves the cache empty, so the
                                    // next call downloads again.
                                    if (bm != null) {
                                        mBitmap = bm;
                                        img.post(new Runnable() {
                                            public void run() {
                                                img.setImageBitmap(mBitmap);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }
        }
    }

    public void setPlayerInfo(String openId, String nickname, String pictureUrl) {
        // When the fields are replaced the cached bitmap is cleared, so the next
        // setHeadBitmapToImgView fetches the new picture instead of showing the old one.
        if (YSDKTextUtils.ckIsEmpty(openId) || this.mOpenId != openId) {
            this.mOpenId = openId;
            this.mNickname = nickname;
            this.mPictureMiddle = pictureUrl;
            this.mBitmap = null;
        }
    }
}

/*
 * Draws a full-screen share panel as an overlay window of the current YSDK activity and turns taps
 * on its five targets into calls on a registered listener. The constructor inflates the layout and
 * wires the clicks. showSharePanel adds or updates the window, resizes the icons, loads the forum
 * icon and marks the panel as shown. Any tap, including one on the background, hides it again. The
 * forum icon is fetched over the network on a background thread and then kept in memory.
 */
package com.tencent.ysdk.shell.module.share.impl;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.libware.ui.ViewUtils;
import com.tencent.ysdk.shell.libware.ui.res.Res;

import java.io.InputStream;
import java.net.URL;

public class SharePanelView extends RelativeLayout implements View.OnClickListener {

    private static final String UI_LAYOUT_VIEW = "com_tencent_ysdk_share_panel_view";
    private static final String UI_LAYOUT_VIEW_LAND = "com_tencent_ysdk_share_panel_view_land";

    private static final String UI_VIEW_CONTAINER = "com_tencent_ysdk_container";

    private static final String UI_ID_BBS_VIEW = "com_tencent_ysdk_bbs";
    private static final String UI_ID_WX_VIEW = "com_tencent_ysdk_wx";
    private static final String UI_ID_WXTimeLine_VIEW = "com_tencent_ysdk_wx_time_line";
    private static final String UI_ID_QQ_VIEW = "com_tencent_ysdk_qq";
    private static final String UI_ID_QZONE_VIEW = "com_tencent_ysdk_qzone";
    private static final String UI_ID_VIEW_SCREENSHOT = "com_tencent_ysdk_screenshot";

    private LinearLayout mContainer;

    private TextView mTvBbsShare;
    private TextView mTvWxShare;
    private TextView mTvWxTimeLineShare;
    private TextView mTvQQShare;
    private TextView mTvQZoneShare;

    /**
     * Stops showSharePanel from adding the view twice. It is set true at the end of showSharePanel
     * and back to false in hideSharePanel.
     */
    private boolean isShowed = false;

    private Context mContext;

    private WindowManager mWindowManager;
    private OnShareClickListener listener;

    /**
     * Only recorded here. The panel reads it just to decide whether the forum entry is visible.
     */
    private boolean isFromScreenCapture; // 是否从截屏入口进来

    /**
     * The downloaded forum icon, kept so that later showings reuse it. It stays null when a
     * download fails, and the next show then tries again.
     */
    private Bitmap mIconCacheShareToBBS;

    private void initView() {
        // Always inflates the landscape layout, whatever the orientation. The ids looked up below
        // must exist in it, or initClickEvent throws on a null view.
        LayoutInflater.from(mContext).inflate(Res.layout(UI_LAYOUT_VIEW_LAND), this);

        mContainer = findViewById(Res.id(UI_VIEW_CONTAINER));

        mTvBbsShare = findViewById(Res.id(UI_ID_BBS_VIEW));
        mTvWxShare = findViewById(Res.id(UI_ID_WX_VIEW));
        mTvWxTimeLineShare = findViewById(Res.id(UI_ID_WXTimeLine_VIEW));
        mTvQQShare = findViewById(Res.id(UI_ID_QQ_VIEW));
        mTvQZoneShare = findViewById(Res.id(UI_ID_QZONE_VIEW));
    }

    private void loadIconImageView(){
        if(mTvBbsShare == null){
            return;
        }
        // With a cached icon, the drawable is applied directly on the calling thread and no
        // download starts.
        if(mIconCacheShareToBBS != null){
            Drawable d = new BitmapDrawable(mIconCacheShareToBBS);
            int iconWidth = ViewUtils.dip2px(mTvBbsShare.getContext(), 54);
            d.setBounds(new Rect(0, 0, iconWidth, iconWidth));
            mTvBbsShare.setCompoundDrawables(null, d, null, null);
            return;
        }

        // The download runs off the UI thread because Android does not allow network access on the
        // main thread. The result is applied back through post.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "https://share-icons.example/iconshare/query_icon_logo/?appid=" + YSDKSystem.getInstance().getQQAppId();
                    Bitmap bitmap;
                    // try-with-resources closes the stream even when decoding throws. decodeStream
                    // returns null for data it cannot decode, and that leaves the icon unchanged.
                    try (InputStream in = new URL(url).openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                    if(bitmap != null){
                        // The bitmap is cached before posting, so the posted runnable and any
                        // later showSharePanel read the same bitmap.
                        mIconCacheShareToBBS = bitmap;
                        // post runs the update on the thread that owns mTvBbsShare, because views
                        // may only be changed from their UI thread.
                        mTvBbsShare.post(new Runnable() {
                            @Override
                            public void run() {
                                Drawable d = new BitmapDrawable(mIconCacheShareToBBS);
                                int iconWidth = ViewUtils.dip2px(mTvBbsShare.getContext(), 54);
                                d.setBounds(new Rect(0, 0, iconWidth, iconWidth));
                                mTvBbsShare.setCompoundDrawables(null, d, null, null);
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();

    }

    private void reSizeIcon() {
        try{
            // setCompoundDrawables uses each drawable's own bounds rather than its intrinsic size.
            // Every top icon is therefore given the same 54 dp square before it is set back.
            int iconWidth = ViewUtils.dip2px(getContext(), 54);

            Rect rect = new Rect(0, 0, iconWidth, iconWidth);
            // Index 1 of getCompoundDrawables is the top drawable; the order is left, top, right,
            // bottom.
            Drawable ic_bbs_share = mTvBbsShare.getCompoundDrawables()[1];
            ic_bbs_share.setBounds(rect);
            mTvBbsShare.setCompoundDrawables(null, ic_bbs_share, null, null);

            Drawable ic_wx_share = mTvWxShare.getCompoundDrawables()[1];
            ic_wx_share.setBounds(rect);
            mTvWxShare.setCompoundDrawables(null, ic_wx_share, null, null);

            Drawable ic_wx_timeline_share = mTvWxTimeLineShare.getCompoundDrawables()[1];
            ic_wx_timeline_share.setBounds(rect);
            mTvWxTimeLineShare.setCompoundDrawables(null, ic_wx_timeline_share, null, null);

            Drawable ic_qq_share = mTvQQShare.getCompoundDrawables()[1];
            ic_qq_share.setBounds(rect);
            mTvQQShare.setCompoundDrawables(null, ic_qq_share, null, null);

            Drawable ic_qzone_share = mTvQZoneShare.getCompoundDrawables()[1];
            ic_qzone_share.setBounds(rect);
            mTvQZoneShare.setCompoundDrawables(null, ic_qzone_share, null, null);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showToast(){
        Toast.makeText(mContext, "正在分享...", Toast.LENGTH_LONG ).show();
    }

    private void initClickEvent() {
        mTvBbsShare.setOnClickListener(this);
        mTvWxShare.setOnClickListener(this);
        mTvWxTimeLineShare.setOnClickListener(this);
        mTvQQShare.setOnClickListener(this);
        mTvQZoneShare.setOnClickListener(this);

        // The panel itself is also a click target, so a tap outside the entries reaches onClick
        // and closes the panel.
        this.setOnClickListener(this);
    }

    public SharePanelView(Context context) {
        super(context);

        mContext = context;

        initView();

        initClickEvent();

    }

    private WindowManager getWindowManager() {
        if (mWindowManager == null) {
            // Resolved from the current YSDK activity rather than from mContext, then cached.
            // Later calls reuse this window manager even if the current activity changes.
            mWindowManager = (WindowManager) YSDKSystem.getInstance().getActivity().getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    public void hideSharePanel() {
        mWindowManager = getWindowManager();
        // Also called from onClick after every tap. Clearing isShowed lets the next showSharePanel
        // add the view again.
        mWindowManager.removeView(this);
        isShowed = false;
    }

    public void showSharePanel() {
        if (isShowed) {
            return;
        }

        mWindowManager = getWindowManager();
        // A sub-panel window type attaches the panel to the activity's window. It is sized to fill
        // that window and made translucent, so the game shows through uncovered areas.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        layoutParams.format = PixelFormat.TRANSLUCENT;

        // A view that still has a parent is already in a window, so its layout is updated instead
        // of being added a second time, which WindowManager does not allow.
        if (getParent() == null) {
            mWindowManager.addView(this, layoutParams);
        } else {
            mWindowManager.updateViewLayout(this, layoutParams);
        }

        // 重置下icon size
        reSizeIcon();

        //加载论坛icon
        loadIconImageView();

        // 重置下容器的大小
        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) mContainer.getLayoutParams();

        // The container's own layout params are reapplied unchanged, which requests a new layout
        // pass for it.
        mContainer.setLayoutParams(containerParams);


        this.setVisibility(VISIBLE);

        // Taking focus lets the panel receive key events while it is shown.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        setClickable(true);

        isShowed = true;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, taps are ignored entirely and the panel stays open.
        if (listener == null) {
            return;
        }

        if (v == mTvBbsShare) {
            listener.onShareBBS();
        } else if (v == mTvWxShare) {
            listener.onShareWX();
        } else if (v == mTvWxTimeLineShare) {
            listener.onShareWX_Timeline();
        } else if (v == mTvQQShare) {
            listener.onShareQQ();
        } else if (v == mTvQZoneShare) {
            listener.onShareQZone();
        }

        // A background tap, where v is the panel itself, closes the panel without the sharing
        // toast. A tap on any entry shows the toast before closing.
        if(v != this) {
            showToast();
        }
        hideSharePanel();
    }


    public void regShareClickListener(OnShareClickListener listener) {
        this.listener = listener;
    }

    public interface OnShareClickListener {
        void onShareBBS();

        void onShareWX();

        void onShareWX_Timeline();

        void onShareQQ();

        void onShareQZone();
    }

    /**
     * 是否为截屏分享
     * @param isScreenCap
     */
    public void setIsScreenCap(boolean isScreenCap){
        isFromScreenCapture = isScreenCap ;
        // The forum entry is shown only for screenshot shares. Otherwise it is hidden and takes no
        // space.
        mTvBbsShare.setVisibility(isFromScreenCapture ? VISIBLE : GONE);
    }

    /**
     * 恢复截屏的图片
     * @param bitmap
     */
    public void setScreenCap(Bitmap bitmap) {
        try {
            ImageView ivScreenshot = findViewById(Res.id(UI_ID_VIEW_SCREENSHOT));

            // A null or recycled bitmap leaves the previous screenshot and its size untouched.
            if (bitmap != null && !bitmap.isRecycled()) {
                ivScreenshot.setImageBitmap(bitmap);

                // reMake size
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivScreenshot.getLayoutParams();

                // size
                int bh = bitmap.getHeight();
                int bw = bitmap.getWidth();
                // The preview is shrunk by 1.5 in portrait and by 2.5 in landscape. For example, a
                // 1080x1920 capture becomes 720x1280 in portrait, and a 1920x1080 capture becomes
                // 768x432 in landscape.
                if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    params.height = (int) (bh / 1.5);
                    params.width = (int) (bw / 1.5);
                } else {
                    params.height = (int) (bh / 2.5);
                    params.width = (int) (bw / 2.5);
                }
                ivScreenshot.setLayoutParams(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

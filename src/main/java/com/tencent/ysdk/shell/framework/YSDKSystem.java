package com.tencent.ysdk.shell.framework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import com.tencent.ysdk.shell.framework.config.Config;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.module.ModuleManager;
import com.tencent.ysdk.shell.module.user.UserApi;
import com.tencent.ysdk.shell.module.user.impl.freelogin.FreeLoginUserApiImpl;

/**
 * The SDK's process-wide state: application context, the game's main activity, the current
 * activity, and the two loopers (0 main, 1 one shared background thread).
 */
public class YSDKSystem {
    private static final String LOG_TAG = "YSDK_SYSTEM";
    private static final int LOOPER_BACKGROUND = 1;

    private static final YSDKSystem sInstance = new YSDKSystem();

    private volatile Context mApplicationContext;
    private volatile String mMainActivityClzName;
    private volatile Activity mActivity;
    private volatile boolean mIsInit = false;
    private HandlerThread mBackgroundThread;
    /**
     * The last intent handed to UserApi, so each intent object is handled once. Only the main
     * thread's lifecycle callbacks touch it.
     */
    private Intent mHandledIntent;

    private YSDKSystem() {
    }

    public static YSDKSystem getInstance() {
        return sInstance;
    }

    public void setupApplicationContext(Application application) {
        mApplicationContext = application;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    public void setMainActivity(String mainActivityClzName) {
        Logger.d(LOG_TAG, "setMainActivity " + mainActivityClzName);
        mMainActivityClzName = mainActivityClzName;
    }

    public String getMainActivityClzName() {
        return mMainActivityClzName;
    }

    /**
     * True when the configured main activity class loads and is an Activity.
     */
    public boolean checkIsMainActivityValid() {
        try {
            Class<?> clz = Class.forName(mMainActivityClzName);
            return Activity.class.isAssignableFrom(clz);
        } catch (Exception e) {
            Logger.e(LOG_TAG, "main activity " + mMainActivityClzName + " not found: " + e);
            return false;
        }
    }

    public boolean checkActivityIsMain(Activity activity) {
        return activity != null && activity.getClass().getName().equals(mMainActivityClzName);
    }

    /**
     * Runs for the first created activity: inits every module once, then hands that activity's
     * intent to the user modules.
     */
    public void onCreate(Activity activity) {
        Logger.d(LOG_TAG, "onCreate " + activity);
        if (!mIsInit) {
            // Without YSDKLifeCycle.register nothing has set the context yet.
            if (mApplicationContext == null) {
                mApplicationContext = activity.getApplicationContext();
            }
            ModuleManager.getInstance().init();
            mIsInit = true;
        }
        handleIntent(activity.getIntent());
    }

    /**
     * Keeps the resumed activity as the current one. A main activity holding an intent not seen
     * before (a wakeup from WeChat or QQ) has it handed to the user modules.
     */
    public void onResume(Activity activity) {
        Logger.d(LOG_TAG, "onResume " + activity);
        mActivity = activity;
        if (mIsInit && checkActivityIsMain(activity)) {
            handleIntent(activity.getIntent());
        }
    }

    public void onPause(Activity activity) {
        Logger.d(LOG_TAG, "onPause " + activity);
    }

    public void onDestroy(Activity activity) {
        Logger.d(LOG_TAG, "onDestroy " + activity);
        if (mActivity == activity) {
            mActivity = null;
        }
    }

    private void handleIntent(Intent intent) {
        if (intent == null || intent == mHandledIntent) {
            return;
        }
        mHandledIntent = intent;
        UserApi.getInstance().handleIntent(intent);
    }

    public boolean isInit() {
        return mIsInit;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public synchronized Looper getLooper(int type) {
        if (type == LOOPER_BACKGROUND) {
            if (mBackgroundThread == null) {
                mBackgroundThread = new HandlerThread("YSDK_BACKGROUND");
                mBackgroundThread.start();
            }
            return mBackgroundThread.getLooper();
        }
        return Looper.getMainLooper();
    }

    public String getQQAppId() {
        return Config.readConfig("QQ_APP_ID", "");
    }

    public String getOfferId() {
        return Config.readConfig("OFFER_ID", "");
    }

    public String getChannelId() {
        return Config.readConfig("CHANNEL_ID", "");
    }

    public void checkFreeLoginActivity() {
        FreeLoginUserApiImpl.getInstance().checkLogin();
    }
}

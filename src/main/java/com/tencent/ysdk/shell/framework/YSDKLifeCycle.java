/*
 * Tracks whether the app is in the foreground by counting started activities, and turns those
 * transitions into sessions and launch reports. register installs one callback instance and reads
 * the MAIN_ACTIVITY meta data. onActivityStarted and onActivityStopped drive doForeground and
 * doBackground, which do nothing until YSDKSystem reports it is initialised. A return after at
 * least a minute in the background starts a new session id and, after the first such return,
 * reports a warm launch; the first created activity queues the cold launch report instead. All
 * state is static, so it is shared by every instance of the callback.
 */
package com.tencent.ysdk.shell.framework;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.ysdk.framework.YSDKInitProvider;
import com.tencent.ysdk.module.stat.DelayReport;
import com.tencent.ysdk.shell.framework.floatingwindow.FloatingWindowManager;
import com.tencent.ysdk.shell.framework.timertask.TaskManager;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.module.BaseModuleSelfCheck;
import com.tencent.ysdk.shell.module.antiaddiction.AntiAddictionApi;
import com.tencent.ysdk.shell.module.launchgift.LaunchGiftInnerApi;
import com.tencent.ysdk.shell.module.stat.StatCommonParam;
import com.tencent.ysdk.shell.module.stat.StatConstants.EventType;
import com.tencent.ysdk.shell.module.stat.StatHelper;
import com.tencent.ysdk.shell.module.stat.delayreport.DelayReportManager;
import com.tencent.ysdk.shell.module.user.impl.UserDurationTask;

import java.util.HashMap;
import java.util.UUID;

public class YSDKLifeCycle implements ActivityLifecycleCallbacks {
    private static final String TAG = "YSDK_INIT";
    private static final String APP_LAUNCH = "app launch";
    private static final String LAUNCH_TYPE_COLD = "cold";
    private static final String LAUNCH_TYPE_WARM = "warm";
    /**
     * One minute in milliseconds (60000), the shortest time in the background that counts as a new
     * launch.
     */
    private static final long TIME_INTERVAL = 1000 * 60;
    private static final String MAIN_ACTIVITY_TAG = "MAIN_ACTIVITY";
    /**
     * Stays 0 until the first background, so the first foreground sees a gap far above
     * TIME_INTERVAL and always starts a session.
     */
    private static long mBackgroundTime;
    private static long mForegroundTime;

    private static boolean mHasRegister = false;
    private static boolean mHasInit = false;
    private static boolean mIsForeground = false;
    private static int mActivityCount = 0;
    /**
     * Set by the cold launch report or by the first qualifying foreground; once true, later
     * qualifying returns are reported as warm launches.
     */
    private static boolean mIsOpen = false;
    /**
     * Empty until the first qualifying foreground; mLastSessionId then keeps the id that was
     * replaced.
     */
    private static String mSessionId = "";
    private static String mLastSessionId = "";

    public static boolean isForeground() {
        return mIsForeground;
    }

    public static void register(Application application) {
        Logger.d(TAG, "YSDK register");
        // Guards against registering the callbacks twice, which would double every activity count
        // and report.
        if (!mHasRegister) {
            application.registerActivityLifecycleCallbacks(new YSDKLifeCycle());
            mHasRegister = true;

            YSDKSystem.getInstance().setupApplicationContext(application);
            try {
                PackageManager pm = application.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(application.getPackageName(),
                        PackageManager.GET_META_DATA);
                // If the application has no meta data bundle this throws, and the catch below
                // leaves the main activity unset.
                String mainActivityClzName = ai.metaData.getString(MAIN_ACTIVITY_TAG);
                YSDKSystem.getInstance().setMainActivity(mainActivityClzName);
            } catch (Exception e) {
                // MAIN_ACTIVITY missing from the application meta data
                e.printStackTrace();
            }
        }
    }

    public static String getSessionId() {
        return mSessionId;
    }

    public static String getLastSessionId() {
        return mLastSessionId;
    }

    void doBackground() {
        if (!YSDKSystem.getInstance().isInit()) {
            return;
        }
        // Remembered so the next doForeground can measure the time spent away.
        mBackgroundTime = System.currentTimeMillis();
        AntiAddictionApi.getInstance().setGameBackground();
        TaskManager.getInstance().removeTask("YSDKDuration");
        Logger.debug(TAG, "应用进入后台");
    }

    public static String getSessionStartTime() {
        return String.valueOf(mForegroundTime);
    }

    void doForeground() {
        if (!YSDKSystem.getInstance().isInit()) {
            return;
        }
        AntiAddictionApi.getInstance().resetGameStartFromBackground();
        long currentTime = System.currentTimeMillis();

        // Example: coming back 90000 ms after leaving gives 90000 >= 60000 and starts a new
        // session; coming back after 30000 ms keeps the current session and only restarts the
        // duration task.
        if ((currentTime - mBackgroundTime) >= TIME_INTERVAL) {
            EventType eventType = EventType.Media;
            HashMap<String, String> paramMap = new HashMap<String, String>();

            // The first qualifying return only marks the app open, because the cold launch is
            // reported through the delayed report. Only later returns report a warm launch. Every
            // qualifying return starts a new session.
            if (!mIsOpen) {
                mIsOpen = true;
            } else {
                paramMap.put("launchType", LAUNCH_TYPE_WARM);
                // 后台超过 1 分钟的跳回应用触发, 重置识别码从 0 重新开始
                StatCommonParam.resetSequenceId();

                StatHelper.reportEventData(
                        "YSDK_System_Launch", 0,
                        APP_LAUNCH, paramMap, currentTime, true, eventType, "");
            }
            // The old id moves to mLastSessionId before a fresh 32-character hex id, a UUID with
            // its dashes removed, replaces it.
            mLastSessionId = mSessionId;
            mSessionId = UUID.randomUUID().toString().replace("-", "");
            mForegroundTime = currentTime;
        }
        // Added on every return, qualifying or not, to pair with the removal by name in
        // doBackground.
        TaskManager.getInstance().addTask(new UserDurationTask());
        Logger.debug(TAG, "应用回到前台");
    }

    String getActivityName(Activity activity) {
        if (activity != null) {
            return activity.getClass().getName();
        }
        return null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only the first created activity of the process runs this, since mHasInit is never reset.
        if (!mHasInit) {
            mHasInit = true;
            YSDKSystem.getInstance().onCreate(activity);

            DelayReportManager.getInstance().addDelayReport(new DelayReport(new Runnable() {

                @Override
                public void run() {
                    // 应用启动上报，只在触发进入应用上报，
                    EventType eventType = EventType.Media;
                    long currentTime = System.currentTimeMillis();
                    HashMap<String, String> paramMap = new HashMap<String, String>();
                    paramMap.put("launchType", LAUNCH_TYPE_COLD);
                    // Marking the app open here means any later qualifying return is reported as
                    // warm, even if doForeground has not set the flag yet.
                    mIsOpen = true;
                    StatHelper.reportEventData(
                            "YSDK_System_Launch", 0,
                            APP_LAUNCH, paramMap, currentTime, true, eventType, "");

                    YSDKInitProvider.reportStatList();
                }
            }));
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the configured main activity forwards destroy and pause to YSDKSystem.
        if (YSDKSystem.getInstance().checkActivityIsMain(activity)) {
            YSDKSystem.getInstance().onDestroy(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (YSDKSystem.getInstance().checkActivityIsMain(activity)) {
            YSDKSystem.getInstance().onPause(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The configuration is checked on every resume, so a missing or invalid MAIN_ACTIVITY
        // keeps printing errors; the first case names the manifest entry and the manual
        // setMainActivity call as remedies.
        if (TextUtils.isEmpty(YSDKSystem.getInstance().getMainActivityClzName())) {
            BaseModuleSelfCheck.printConfigErrorInfo(
                    "1、请检查AndroidManifest.xml文件中是否配置了MAIN_ACTIVITY属性");
            BaseModuleSelfCheck.printConfigErrorInfo(
                    "2、如果AndroidManifest.xml配置无效，可手动在Application的onCreate()中调用YSDKApi.setMainActivity()接口设置游戏的MainActivity");
            Logger.e(TAG, "请检查AndroidManifest.xml文件中是否配置了MAIN_ACTIVITY属性");
        } else if (!YSDKSystem.getInstance().checkIsMainActivityValid()) {
            BaseModuleSelfCheck.printConfigErrorInfo("请检查设置的MAIN_ACTIVITY:"
                    + YSDKSystem.getInstance().getMainActivityClzName() + " 是否是项目中的activity");
        }
        // Every activity is passed to onResume, while the free login check and the floating window
        // below run only for the main activity once the system is initialised.
        YSDKSystem.getInstance().onResume(activity);
        if (YSDKSystem.getInstance().isInit() && YSDKSystem.getInstance()
                .checkActivityIsMain(activity)) {
            Logger.d("FloatingWindowManager", "onActivityResumed " + activity.toString());
            // 触发免登录流程
            YSDKSystem.getInstance().checkFreeLoginActivity();

            // 触发悬浮窗流程
            FloatingWindowManager.getInstance().onResume(activity);
        }
        // The delay report manager is asked to report on every resume, whichever activity resumed,
        // which is where reports queued earlier, such as the cold launch one, get their chance to
        // go out.
        DelayReportManager.getInstance().report();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // NOTHING
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Starts come before stops: moving from activity A to B starts B (count 2) before A stops
        // (count 1), so the count never reaches 0 and no background and foreground pair fires.
        mActivityCount++;
        LaunchGiftInnerApi.handleIntent(activity.getIntent());
        if (mActivityCount > 0) {
            if (!mIsForeground) {
                doForeground();
            }
            // Set even when doForeground returned early for lack of initialisation, so that return
            // is not retried until the app goes to the background again.
            mIsForeground = true;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mActivityCount--;
        // Only the last stop, the one bringing the count to 0, counts as going to the background.
        if (mActivityCount == 0) {
            mIsForeground = false;
            doBackground();
        }
    }
}

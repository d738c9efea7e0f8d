/*
 * Runs the SDK's start and session lifecycle under Robolectric. Each test starts the app, then
 * pauses, stops, restarts or resumes the main activity, and checks the registered modules, the
 * YSDK_STAT log lines, the session ids and the "YSDKDuration" timer task. Time moves only through
 * ShadowSystemClock, so the test's own advances decide the launch type. The last two tests edit
 * the shadowed manifest metadata before the SDK reads it.
 */
package com.tencent.tmgp.melemoe.ClorisAnime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;

import com.tencent.ysdk.framework.YSDKInitProvider;
import com.tencent.ysdk.shell.framework.YSDKLifeCycle;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.timertask.TaskManager;
import com.tencent.ysdk.shell.module.ModuleManager;
import com.tencent.ysdk.shell.module.share.impl.ShareModule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The SDK start and session lifecycle. YSDKLifeCycle reads System.currentTimeMillis; instrumenting
 * it puts it on Robolectric's clock.
 */
@Config(instrumentedPackages = "com.tencent.ysdk.shell.framework.YSDKLifeCycle")
public class LifeCycleTest extends AppTestBase {
    /**
     * Counts YSDK_STAT lines that contain the text anywhere. The match is on a substring, so one
     * line can count toward several different calls.
     */
    private static long count(String text) {
        return logs("YSDK_STAT").stream().filter(l -> l.contains(text)).count();
    }

    /**
     * True while the task manager holds the "YSDKDuration" task. Stopping the activity removes it,
     * and resuming the activity adds it again.
     */
    private static boolean hasTask() {
        return TaskManager.getInstance().getTaskByName("YSDKDuration") != null;
    }

    @Test
    public void startInitsModulesAndReportsColdLaunchOnce() {
        // as on a device, whose clock is far past the first minute
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        startApp();
        for (String name : new String[] {"user_qq", "user_wx", "pay", "realName"}) {
            assertNotNull(name, ModuleManager.getInstance().getModuleByName(name));
        }
        assertTrue(ModuleManager.getInstance().getModuleByName("share") instanceof ShareModule);
        assertTrue(YSDKSystem.getInstance().isInit());
        assertSame(main.get(), YSDKSystem.getInstance().getActivity());
        // A pause and resume reports the session a second time. With the report made at launch,
        // that gives the two lines carrying the session id checked below.
        main.pause().resume();
        // Flushes the provider's queued stat list so that its "YSDK_Init_Provider" line reaches
        // the log.
        YSDKInitProvider.reportStatList();
        assertEquals(1, count("YSDK_System_Launch ret=0 msg=app launch type=Media"));
        assertEquals(1, count("launchType=cold"));
        // The session id must be exactly 32 lowercase hex characters.
        assertTrue(YSDKLifeCycle.getSessionId().matches("[0-9a-f]{32}"));
        assertEquals(2, count("session=" + YSDKLifeCycle.getSessionId()));
        assertEquals(1, count("YSDK_Init_Provider"));
        assertTrue(hasTask());
    }

    @Test
    public void warmLaunchOnlyAfterSixtySecondsInBackground() {
        startApp();
        main.pause().stop();
        assertFalse(hasTask());
        // 59999 ms in the background is one short of the limit, so this return must not count as a
        // warm launch.
        ShadowSystemClock.advanceBy(Duration.ofMillis(59999));
        main.restart().resume();
        assertTrue(hasTask());
        assertEquals(0, count("launchType=warm"));
        String old = YSDKLifeCycle.getSessionId();
        main.pause().stop();
        // Exactly 60000 ms counts as warm, so the 60-second limit is inclusive.
        ShadowSystemClock.advanceBy(Duration.ofMillis(60000));
        main.restart().resume();
        assertEquals(1, count("launchType=warm"));
        assertTrue(YSDKLifeCycle.getSessionId().matches("[0-9a-f]{32}"));
        // Starting a warm session moves the previous id into getLastSessionId.
        assertEquals(old, YSDKLifeCycle.getLastSessionId());
        assertTrue(hasTask());
    }

    /**
     * Returns the mutable ApplicationInfo from the package manager shadow, so a test can change
     * the manifest metadata before the SDK reads it.
     */
    private static ApplicationInfo appInfo() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo;
    }

    @Test
    public void registerWithoutAnyMetaDataStillSetsUpTheApplicationContext() {
        // With no metadata bundle at all, creating the provider must still store the application
        // as the SDK's context.
        appInfo().metaData = null;
        Robolectric.setupContentProvider(YSDKInitProvider.class, AUTHORITY);
        assertSame(RuntimeEnvironment.getApplication(), YSDKSystem.getInstance().getApplicationContext());
    }

    @Test
    public void resumeHintsAtMissingOrInvalidMainActivity() throws Exception {
        // Without MAIN_ACTIVITY, the check on resume logs the first two numbered hints. The third
        // hint, which asks whether the class is an activity in the project, is logged only when a
        // name is set.
        appInfo().metaData.remove("MAIN_ACTIVITY");
        startApp();
        String hints = String.join("\n", logs("YSDK_CHECK"));
        assertTrue(hints, hints.contains("1、请检查AndroidManifest.xml文件中是否配置了MAIN_ACTIVITY属性"));
        assertTrue(hints, hints.contains("2、如果AndroidManifest.xml配置无效"));
        assertFalse(hints.contains("是否是项目中的activity"));
        // Sets a class that exists but is not an activity, so the next resume logs the third hint
        // with that class name.
        YSDKSystem.getInstance().setMainActivity("java.lang.String");
        main.pause().resume();
        assertTrue(logs("YSDK_CHECK").contains(
                "* YSDK配置错误: 请检查设置的MAIN_ACTIVITY:java.lang.String 是否是项目中的activity"));
    }
}

package com.tencent.tmgp.melemoe.ClorisAnime;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric, the Android host here: run with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * It starts the backend stand-in, creates YSDKInitProvider as Android does, launches the
 * manifest's MAIN_ACTIVITY and prints the SDK's log lines.
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        startApp();
        Thread.sleep(500);
        idle();
    }
}

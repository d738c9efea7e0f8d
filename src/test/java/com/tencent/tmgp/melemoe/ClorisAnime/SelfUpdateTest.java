/*
 * Drives the connectivity monitor's broadcast handling and the self-update manager's check, start,
 * YYB pre-download and patch paths against the local backend, moving main-looper time by hand with
 * idleFor. Check and download results flow through onCheck and the YYB listener into got as flat
 * strings, and awaitGot polls that list. The manager is a singleton reached through m(), so each
 * test calls init or initDebug before using it.
 */
package com.tencent.tmgp.melemoe.ClorisAnime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.tencent.tmassistantbase.network.NetworkChangeListener;
import com.tencent.tmassistantbase.network.NetworkMonitorReceiver;
import com.tencent.tmassistantbase.util.SystemEnvironment;
import com.tencent.tmgp.melemoe.ClorisAnime.stub.UpdateBackend;
import com.tencent.tmselfupdatesdk.ITMSelfUpdateListener;
import com.tencent.tmselfupdatesdk.TMSelfUpdateManager;
import com.tencent.tmselfupdatesdk.YYBDownloadListener;
import com.tencent.tmselfupdatesdk.patch.PatchInfo;
import com.tencent.tmselfupdatesdk.patch.PatchManager;
import com.tencent.tmselfupdatesdk.util.ListenerProxyFactory;
import com.tencent.tmselfupdatesdk.util.ReflectionHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The network monitor and the self-update through TMSelfUpdateManager against the stand-in. */
public class SelfUpdateTest extends AppTestBase {
    static final String YYB = "com.tencent.android.qqdownloader";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks append here while awaitGot reads it; a CopyOnWriteArrayList allows both at once
     * without a ConcurrentModificationException.
     */
    final List<String> got = new CopyOnWriteArrayList<>();

    void onCheck(int error, boolean has, int version, String url, long size, String desc) {
        got.add(error + " " + has + " " + version + " " + url + " " + size);
    }

    void awaitGot(String s) {
        await(s, () -> got.contains(s));
    }

    /**
     * Runs the main-looper tasks that fall due within ms, so delayed notifications need no real
     * wait.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static TMSelfUpdateManager m() {
        return TMSelfUpdateManager.getInstance();
    }

    /**
     * Broadcasts go out at 0, 1000 and 2000 ms. At 5499 ms nothing has run, and at 5500 ms each
     * listener has run once, even though a was added twice and a null was also added.
     */
    @Test
    public void networkBurstNotifiesEachListenerOnce() {
        SystemEnvironment.getInstance().setContext(app);
        NetworkMonitorReceiver r = NetworkMonitorReceiver.getInstance();
        int[] n = new int[2];
        NetworkChangeListener a = () -> n[0]++;
        r.addListener(a);
        r.addListener(a);
        r.addListener(null);
        r.addListener(() -> n[1]++);
        r.register();
        for (int i = 0; i < 3; i++) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idleFor(1000);
        }
        idleFor(2499);
        assertEquals("[0, 0]", Arrays.toString(n));
        idleFor(1);
        assertEquals("[1, 1]", Arrays.toString(n));
        // A repeated unregister is tolerated, and after it no broadcast reaches the listeners.
        r.unregister();
        r.unregister();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(5000);
        assertEquals("[1, 1]", Arrays.toString(n));
    }

    /**
     * Version 1 yields no update and version 2 yields one. Before YYB is installed, the start
     * returns 0 and views the APK URL with no package set. After the install and onActivityResume,
     * the start targets the YYB package.
     */
    @Test
    public void checkAndStartSelfUpdate() throws Exception {
        YYBDownloadListener dl = new YYBDownloadListener() {
            public void onDownloadYYBStateChanged(String url, int state, int error) {
                got.add("state " + state + " " + error);
            }

            public void onDownloadYYBProgressChanged(String url, long received, long total) {
            }

            public void onYYBInstallStateChanged(int state) {
                got.add("yyb " + state);
            }
        };
        m().init(app, "ch", this::onCheck, dl, null);
        backend.update.publishUpdate(app.getPackageName(), 1, "http://u/1.apk", 9);
        m().checkSelfUpdate();
        awaitGot("0 false 0 null 0");
        backend.update.publishUpdate(app.getPackageName(), 2, "http://u/2.apk", 9);
        m().checkSelfUpdate();
        awaitGot("0 true 2 http://u/2.apk 9");
        assertEquals(0, m().startSelfUpdate(true));
        Intent view = nextStartedActivity();
        assertEquals("http://u/2.apk", view.getDataString());
        assertNull(view.getPackage());
        PackageInfo yyb = new PackageInfo();
        yyb.packageName = YYB;
        shadowOf(app.getPackageManager()).installPackage(yyb);
        m().onActivityResume();
        // Index 2 follows the two check results. The second start adds nothing, so the
        // pre-download states sit at indexes 3 to 5.
        assertEquals("yyb 0", got.get(2));
        m().startSelfUpdate(true);
        assertEquals(YYB, nextStartedActivity().getPackage());

        m().startPreDownloadYYB(true);
        awaitGot("state 5 0");
        assertEquals("[state 1 0, state 2 0, state 5 0]", got.subList(3, 6).toString());
        // The saved file must hold exactly the bytes the backend serves.
        assertArrayEquals(UpdateBackend.YYB_APK, Files.readAllBytes(new File(app.getFilesDir(), "tmselfupdate_yyb.apk").toPath()));
        assertEquals("application/vnd.android.package-archive", nextStartedActivity().getType());

        backend.stop();
        m().checkSelfUpdate();
        awaitGot("1 false 0 null 0");
    }

    /**
     * An unrouted path on the backend port gives 604, the YYB download URL gives 701 and an
     * unparsable URL gives 700. Only the check run with logging on leaves a PostHttpRequest line.
     */
    @Test
    public void checkErrorCodesAndLogSwitch() throws Exception {
        m().init(app, null, this::onCheck, null, null);
        m().switchLog(true);
        check("http://localhost:18080/none", "604");
        m().switchLog(false);
        check(UpdateBackend.YYB_URL, "701");
        check("bad url", "700");
        assertEquals(List.of("jxlhPush serverUrl=http://localhost:18080/none"), logs("PostHttpRequest"));
    }

    /**
     * Rewrites the installed package's meta-data in place, so the next checkSelfUpdate reads the
     * new server URL.
     */
    void check(String url, String error) throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("TMSELFUPDATE_SERVER_URL", url);
        m().checkSelfUpdate();
        awaitGot(error + " false 0 null 0");
    }

    /**
     * The patch is built through private constructors and set into mPatch by reflection. It makes
     * startSelfUpdate return 1, and afterwards getPatch returns null.
     */
    @Test
    public void failingPatchFallsBackToTheBuiltInResult() throws Exception {
        m().initDebug(Robolectric.buildActivity(MainActivity.class).get(), null, this::onCheck, null, null);
        Constructor<PatchInfo.Entry> entry = PatchInfo.Entry.class.getDeclaredConstructor(ClassLoader.class, Class.class);
        Constructor<PatchInfo> info = PatchInfo.class.getDeclaredConstructor(PatchInfo.Entry.class);
        Field patch = PatchManager.class.getDeclaredField("mPatch");
        entry.setAccessible(true);
        info.setAccessible(true);
        patch.setAccessible(true);
        // an entry class without getInstance, so every patch call fails
        patch.set(PatchManager.getInstance(), info.newInstance(entry.newInstance(getClass().getClassLoader(), Object.class)));
        assertEquals(1, m().startSelfUpdate(true));
        assertNull(PatchManager.getInstance().getPatch(app));
    }

    @Test
    public void patchCallsFindMethodsAndForwardListeners() throws Exception {
        m().init(app, null, this::onCheck, null, null);
        // Called by name through ReflectionHelper, startSelfUpdate returns 1 and starts no
        // activity.
        assertEquals(1, ReflectionHelper.on(m()).call("startSelfUpdate", Boolean.TRUE).get());
        assertNull(nextStartedActivity());
        // A null parent makes this loader define its own ITMSelfUpdateListener, distinct from the
        // test's, so the proxy has to bridge the two classes and forward the call to onCheck.
        ClassLoader patch = new URLClassLoader(new URL[] {new File("target/classes").toURI().toURL()}, null);
        Object proxy = ListenerProxyFactory.createProxy(patch, (ITMSelfUpdateListener) this::onCheck);
        patch.loadClass(ITMSelfUpdateListener.class.getName()).getMethods()[0].invoke(proxy, 0, true, 3, "u", 4L, "d");
        assertEquals(List.of("0 true 3 u 4"), got);
    }
}

/*
 * Each test resets the app's static state, clears the log and starts a new BackendServer. It then
 * calls startApp to set up YSDKInitProvider and MainActivity under Robolectric, and uses the
 * helpers to run the main looper, wait on conditions, read log lines and take started activities.
 * The first reset records every static field of the classes under target/classes. Later resets put
 * those values back. A singleton is instead refilled with the fields of a newly built instance,
 * after its old handler threads and executors are stopped.
 */
package com.tencent.tmgp.melemoe.ClorisAnime;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.tencent.tmgp.melemoe.ClorisAnime.stub.BackendServer;
import com.tencent.ysdk.framework.YSDKInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Starts the app as Android would (the manifest's provider, then MAIN_ACTIVITY) against a fresh
 * backend stand-in, and gives each test the SDK's process-wide state as it is at process start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The authority under which startApp registers YSDKInitProvider.
     */
    public static final String AUTHORITY = "com.tencent.tmgp.melemoe.ClorisAnime.ysdk.initprovider";
    /** Static fields of the app's classes as they were before any test ran in this sandbox. */
    private static Map<Field, Object> sInitialStatics;

    protected BackendServer backend;
    protected ActivityController<MainActivity> main;

    @Before
    public void setUpApp() throws Exception {
        // Runs before the backend starts, so no singleton carries state or threads from the
        // previous test into this one.
        resetStatics();
        ShadowLog.clear();
        backend = new BackendServer().start();
    }

    @After
    public void tearDownApp() {
        backend.stop();
    }

    protected MainActivity startApp() {
        // The provider is set up before the activity is built, so whatever it initialises already
        // exists when MainActivity is created.
        Robolectric.setupContentProvider(YSDKInitProvider.class, AUTHORITY);
        // setup() takes the activity through create, start and resume; idle then runs whatever
        // those steps posted to the main looper.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the background threads run on their own. */
    protected static void await(String what, BooleanSupplier condition) {
        // Uses a ten-second wall-clock deadline. Each round idles the looper, tests the condition,
        // then sleeps 10 ms; a condition that holds on the third round returns after about 20 ms
        // of sleep.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The log lines of a tag, one message each. */
    protected static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        // Returns only items with exactly this tag; the ShadowLog.clear in setUpApp keeps earlier
        // tests' lines out.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    protected static Intent nextStartedActivity() {
        // Takes the oldest started activity that has not been taken yet.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Puts every static field of the app's classes back to its value at the first test, and gives
     * each singleton the fields of a newly constructed instance.
     */
    private static void resetStatics() throws Exception {
        // The snapshot is taken once per sandbox. Reading a static field initialises its class, so
        // the recorded values are the ones the static initialisers set.
        if (sInitialStatics == null) {
            sInitialStatics = new LinkedHashMap<>();
            for (Class<?> clz : appClasses()) {
                for (Field f : clz.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                        f.setAccessible(true);
                        sInitialStatics.put(f, f.get(null));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> e : sInitialStatics.entrySet()) {
            Field f = e.getKey();
            Object value = f.get(null);
            // A field whose type is its own declaring class, and which still holds the recorded
            // object, counts as a singleton and is renewed in place so existing references see the
            // new state. FreeLoginUserApiImpl.instance is first read as null, so it takes the
            // other branch and is set back to null.
            if (value != null && value == e.getValue() && f.getType() == f.getDeclaringClass()) {
                renew(value);
            } else if (!Modifier.isFinal(f.getModifiers())) {
                // Final fields are left as they are because they cannot be set; every other static
                // gets its recorded value back.
                f.set(null, e.getValue());
            }
        }
    }

    private static void renew(Object singleton) throws Exception {
        // Needs a no-argument constructor, private ones included; without one,
        // getDeclaredConstructor throws and setup fails.
        Constructor<?> constructor = singleton.getClass().getDeclaredConstructor();
        constructor.setAccessible(true);
        Object fresh = constructor.newInstance();
        // Goes up to Object so inherited instance fields are renewed too.
        for (Class<?> c = singleton.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    Object old = f.get(singleton);
                    // The old instance's threads and executors are stopped so tasks from the last
                    // test cannot run on.
                    if (old instanceof android.os.HandlerThread) {
                        ((android.os.HandlerThread) old).quit();
                    } else if (old instanceof ExecutorService) {
                        ((ExecutorService) old).shutdownNow();
                    }
                    // Copies the new instance's value, including any thread or executor its
                    // constructor created.
                    f.set(singleton, f.get(fresh));
                }
            }
        }
    }

    private static List<Class<?>> appClasses() throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        ClassLoader loader = AppTestBase.class.getClassLoader();
        // This path is relative to the working directory, so only classes compiled into
        // target/classes are covered.
        Path root = new File("target/classes").toPath();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String name = root.relativize(p).toString();
                if (name.endsWith(".class")) {
                    // Removes ".class" (6 characters) and turns the path into a class name, e.g.
                    // com/x/Foo$1.class becomes com.x.Foo$1; passing false loads the class without
                    // initialising it.
                    Class<?> clz = Class.forName(name.substring(0, name.length() - 6)
                            .replace(File.separatorChar, '.'), false, loader);
                    // Enums and interfaces are left out, so their statics are neither recorded nor
                    // reset.
                    if (!clz.isEnum() && !clz.isInterface()) {
                        classes.add(clz);
                    }
                }
            }
        }
        return classes;
    }
}

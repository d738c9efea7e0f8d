/*
 * Each public method passes its resource type to getId. getId asks the application context's
 * Resources for the identifier in the app's own package, so the returned int works with ordinary
 * Android resource APIs.
 */
package com.tencent.ysdk.shell.libware.ui.res;

import android.content.Context;

import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.libware.file.Logger;

/**
 * Looks resource ids up by name in the app's package, so the SDK code needs no generated R.
 */
public class Res {
    private static final String LOG_TAG = "YSDK_RES";

    private static int getId(String type, String name) {
        // Needs YSDKSystem to already hold the application context.
        Context context = YSDKSystem.getInstance().getApplicationContext();
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        // getIdentifier gives 0 when no resource matches. That 0 is logged and still returned, so
        // callers get 0 rather than an exception.
        if (id == 0) {
            Logger.e(LOG_TAG, "no " + type + " named " + name);
        }
        return id;
    }

    public static int layout(String name) {
        return getId("layout", name);
    }

    public static int id(String name) {
        return getId("id", name);
    }

    public static int string(String name) {
        return getId("string", name);
    }

    public static int color(String name) {
        return getId("color", name);
    }

    public static int drawable(String name) {
        return getId("drawable", name);
    }

    public static int array(String name) {
        return getId("array", name);
    }

    public static int style(String name) {
        return getId("style", name);
    }
}

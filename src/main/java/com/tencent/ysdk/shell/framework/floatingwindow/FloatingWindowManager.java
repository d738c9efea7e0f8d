package com.tencent.ysdk.shell.framework.floatingwindow;

import android.app.Activity;

import com.tencent.ysdk.shell.libware.file.Logger;

/**
 * Told of each main activity resume. The project has no floating window to show, so it logs.
 */
public class FloatingWindowManager {
    private static final String LOG_TAG = "FloatingWindowManager";
    private static final FloatingWindowManager sInstance = new FloatingWindowManager();

    private FloatingWindowManager() {
    }

    public static FloatingWindowManager getInstance() {
        return sInstance;
    }

    public void onResume(Activity activity) {
        Logger.d(LOG_TAG, "onResume " + activity);
    }
}

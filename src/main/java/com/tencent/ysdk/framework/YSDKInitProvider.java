package com.tencent.ysdk.framework;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.tencent.ysdk.shell.framework.YSDKLifeCycle;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.module.stat.StatConstants.EventType;
import com.tencent.ysdk.shell.module.stat.StatHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Started by the system before the application's first activity: registers YSDKLifeCycle and
 * keeps how long that took, which the cold launch report sends once. It serves no data.
 */
public class YSDKInitProvider extends ContentProvider {
    private static final String LOG_TAG = "YSDK_INIT";
    private static final List<HashMap<String, String>> sStatList = new ArrayList<HashMap<String, String>>();
    private static boolean sHasReported = false;

    @Override
    public boolean onCreate() {
        long startTime = System.currentTimeMillis();
        // The provider's context is the Application on a device; getApplicationContext() gives
        // it on any host.
        YSDKLifeCycle.register((Application) getContext().getApplicationContext());
        HashMap<String, String> stat = new HashMap<String, String>();
        stat.put("initStartTime", String.valueOf(startTime));
        stat.put("initCostTime", String.valueOf(System.currentTimeMillis() - startTime));
        synchronized (sStatList) {
            sStatList.add(stat);
        }
        Logger.d(LOG_TAG, "YSDKInitProvider onCreate " + stat);
        return true;
    }

    /**
     * Reports the kept init stats; only the first call does anything.
     */
    public static void reportStatList() {
        synchronized (sStatList) {
            if (sHasReported) {
                return;
            }
            sHasReported = true;
            for (HashMap<String, String> stat : sStatList) {
                StatHelper.reportEventData("YSDK_Init_Provider", 0, "init provider", stat,
                        Long.parseLong(stat.get("initStartTime")), true, EventType.Default, "");
            }
            sStatList.clear();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

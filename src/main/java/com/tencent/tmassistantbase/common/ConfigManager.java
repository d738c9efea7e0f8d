package com.tencent.tmassistantbase.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.tmassistantbase.util.SystemEnvironment;

/**
 * The self-update settings, read from the app's manifest meta-data: TMSELFUPDATE_SERVER_URL (the
 * update server) and TMSELFUPDATE_YYB_PACKAGE (the package of the app-store app).
 */
public class ConfigManager {
    private static final ConfigManager sInstance = new ConfigManager();

    public static ConfigManager getInstance() {
        return sInstance;
    }

    public String getServerUrl() {
        return readMetaData("TMSELFUPDATE_SERVER_URL");
    }

    public String getYYBPackageName() {
        return readMetaData("TMSELFUPDATE_YYB_PACKAGE");
    }

    /**
     * null when the manifest has no such meta-data.
     */
    private String readMetaData(String key) {
        Context context = SystemEnvironment.getInstance().getContext();
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

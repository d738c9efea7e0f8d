/*
 * Reads key=value settings from the app's assets in UTF-8 and caches them for the process.
 * readConfig trims a found value and otherwise gives the default. isSwitchEnabled builds on
 * readConfig. Loading needs YSDKSystem's application context, so reads made before it is set get
 * defaults.
 */
package com.tencent.ysdk.shell.framework.config;

import android.content.Context;

import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.libware.file.Logger;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The SDK's settings, read once from assets/ysdkconf.ini.
 */
public class Config {
    private static final String CONFIG_FILE = "ysdkconf.ini";
    private static Properties sProperties;

    private static synchronized Properties load() {
        if (sProperties == null) {
            Properties properties = new Properties();
            Context context = YSDKSystem.getInstance().getApplicationContext();
            // With no context yet, the empty set is returned but not cached, so a later call tries
            // the file again.
            if (context != null) {
                try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
                    properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    Logger.e("YSDK_CONFIG", "read " + CONFIG_FILE + " failed: " + e);
                }
                // A failed read still caches what loaded, possibly nothing, so the file is not
                // read again.
                sProperties = properties;
            }
            return properties;
        }
        return sProperties;
    }

    public static String readConfig(String key, String defaultValue) {
        String value = load().getProperty(key);
        return value == null ? defaultValue : value.trim();
    }

    public static boolean isSwitchEnabled(String key, boolean defaultValue) {
        String value = readConfig(key, null);
        if (value == null) {
            return defaultValue;
        }
        // The value arrives trimmed, so " TRUE " is on, while "yes" or "on" is off even when
        // defaultValue is true.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}

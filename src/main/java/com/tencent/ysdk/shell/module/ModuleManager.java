/*
 * A process-wide singleton registers five module instances under fixed names in a LinkedHashMap.
 * Because of that map, init and selfCheck both run in insertion order: user_qq, user_wx, pay,
 * realName, share. Lookups by name read the volatile map without taking the lock.
 */
package com.tencent.ysdk.shell.module;

import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.module.pay.impl.PayModule;
import com.tencent.ysdk.shell.module.realName.impl.RealNameModule;
import com.tencent.ysdk.shell.module.share.impl.ShareModule;
import com.tencent.ysdk.shell.module.user.impl.qq.QQUserModule;
import com.tencent.ysdk.shell.module.user.impl.wx.WXUserModule;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the SDK's modules by name. init() creates them all, then inits and self-checks each.
 */
public class ModuleManager {
    private static final String LOG_TAG = "YSDK_MODULE";
    private static final ModuleManager sInstance = new ModuleManager();
    /**
     * Starts as the immutable empty map, so getModuleByName returns null before init. The volatile
     * write hands the filled map to other threads.
     */
    private volatile Map<String, Module> mModules = Collections.emptyMap();

    private ModuleManager() {
    }

    public static ModuleManager getInstance() {
        return sInstance;
    }

    /**
     * Only the first call does anything. Every module can be looked up while the others init.
     */
    public synchronized void init() {
        // A non-empty map means init already ran. Because the method is synchronized, two callers
        // cannot both build the map.
        if (!mModules.isEmpty()) {
            return;
        }
        Map<String, Module> modules = new LinkedHashMap<String, Module>();
        modules.put("user_qq", new QQUserModule());
        modules.put("user_wx", new WXUserModule());
        modules.put("pay", new PayModule());
        modules.put("realName", new RealNameModule());
        modules.put("share", new ShareModule());
        // Assigned before either loop. All five init() calls finish before the first selfCheck()
        // starts.
        mModules = modules;
        for (Module module : modules.values()) {
            module.init();
        }
        for (Module module : modules.values()) {
            module.selfCheck();
        }
        Logger.d(LOG_TAG, "modules " + modules.keySet());
    }

    public Module getModuleByName(String name) {
        return mModules.get(name);
    }
}

package com.tencent.ysdk.shell.module.user;

import android.content.Intent;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.module.Module;
import com.tencent.ysdk.shell.module.ModuleManager;
import com.tencent.ysdk.shell.module.user.impl.UserInnerInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Front of the two user modules ("user_qq", "user_wx"). It is the UserListener of both and passes
 * login results to the game's listener and to every UserInnerLoginListener, wakeups and user-info
 * answers to the game's listener. Calls for a module that is missing do nothing.
 */
public class UserApi {
    private static final String LOG_TAG = "YSDK_USER";
    private static volatile UserApi instance;

    private final UserListener mModuleListener = new ModuleUserListener();
    private final List<UserInnerLoginListener> mInnerLoginListeners = new CopyOnWriteArrayList<>();
    /** The module instance each name was last given mModuleListener. */
    private final Map<String, UserInnerInterface> mListenedModules = new HashMap<>();
    private volatile UserListener mUserListener;
    /** Platform of the last login or wakeup; None before any. */
    private volatile ePlatform mPlatform = ePlatform.None;

    private UserApi() {
    }

    public static UserApi getInstance() {
        if (instance == null) {
            synchronized (UserApi.class) {
                if (instance == null) {
                    instance = new UserApi();
                }
            }
        }
        return instance;
    }

    public void login(ePlatform platform) {
        Logger.d(LOG_TAG, "login " + platform);
        UserInnerInterface module = getModule(platform);
        if (module != null) {
            mPlatform = platform;
            module.login();
        }
    }

    /**
     * The record of the platform last logged in or woken up. Before any, the QQ record when it is
     * valid (ret 0), else the WX one.
     */
    public UserLoginRet getLoginRecord() {
        ePlatform platform = mPlatform;
        if (platform == ePlatform.None) {
            UserInnerInterface qq = getModule(ePlatform.QQ);
            UserLoginRet qqRet = qq == null ? null : qq.getLoginRecord();
            if (qqRet != null && qqRet.ret == 0) {
                return qqRet;
            }
            platform = ePlatform.WX;
        }
        UserInnerInterface module = getModule(platform);
        return module == null ? new UserLoginRet(null) : module.getLoginRecord();
    }

    /**
     * Gives the intent to each module. A module that takes it as its wakeup tells the game, then
     * logs in with the launch record it now holds.
     */
    public void handleIntent(Intent intent) {
        for (ePlatform platform : new ePlatform[] {ePlatform.QQ, ePlatform.WX}) {
            UserInnerInterface module = getModule(platform);
            WakeupRet wakeupRet = module == null ? null : module.handleIntent(intent);
            if (wakeupRet == null) {
                continue;
            }
            Logger.d(LOG_TAG, "wakeup " + wakeupRet);
            mPlatform = platform;
            UserListener listener = mUserListener;
            if (listener != null) {
                listener.OnWakeupNotify(wakeupRet);
            }
            if (module.getLaunchRecord() != null) {
                module.loginWithLaunchRecord();
            }
        }
    }

    public void setUserListener(UserListener listener) {
        mUserListener = listener;
        getModule(ePlatform.QQ);
        getModule(ePlatform.WX);
    }

    public void addUserInnerLoginListener(UserInnerLoginListener listener) {
        mInnerLoginListeners.add(listener);
        getModule(ePlatform.QQ);
        getModule(ePlatform.WX);
    }

    /**
     * The module of the platform, with this front set as its UserListener on first use.
     */
    private UserInnerInterface getModule(ePlatform platform) {
        String name = platform == ePlatform.QQ ? "user_qq" : platform == ePlatform.WX ? "user_wx" : null;
        Module module = name == null ? null : ModuleManager.getInstance().getModuleByName(name);
        if (!(module instanceof UserInnerInterface)) {
            Logger.w(LOG_TAG, "no user module for " + platform);
            return null;
        }
        UserInnerInterface userModule = (UserInnerInterface) module;
        synchronized (mListenedModules) {
            if (mListenedModules.get(name) != userModule) {
                mListenedModules.put(name, userModule);
                userModule.setUserListener(mModuleListener);
            }
        }
        return userModule;
    }

    private class ModuleUserListener implements UserListener {
        @Override
        public void OnLoginNotify(UserLoginRet ret) {
            if (ret.ret == 0) {
                mPlatform = ret.platform == 1 ? ePlatform.QQ : ePlatform.WX;
            }
            UserListener listener = mUserListener;
            if (listener != null) {
                listener.OnLoginNotify(ret);
            }
            for (UserInnerLoginListener innerListener : mInnerLoginListeners) {
                innerListener.OnLoginNotify(ret);
            }
        }

        @Override
        public void OnWakeupNotify(WakeupRet ret) {
            UserListener listener = mUserListener;
            if (listener != null) {
                listener.OnWakeupNotify(ret);
            }
        }

        @Override
        public void OnRelationNotify(UserRelationRet relationRet) {
            UserListener listener = mUserListener;
            if (listener != null) {
                listener.OnRelationNotify(relationRet);
            }
        }
    }
}

package com.tencent.ysdk.shell.module.antiaddiction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.ui.res.Res;
import com.tencent.ysdk.shell.module.antiaddiction.listener.LoginAntiAddictCallBack;

import org.json.JSONObject;

/**
 * Applies the anti-addiction parts of a login reply. visitorLoginData ({visitor_allowed, title,
 * content}) comes for a player who has not registered a real name: the first time the player
 * chooses between registering and a visitor login, and the re-check with the visitor switch says
 * whether the visitor login is allowed. judgeLoginData ({type, title, content}) is an instruction
 * shown to the player before the login completes. Dialogs run on the main looper, on
 * YSDKSystem's current activity. It also keeps the play time of the session, without the time
 * spent in the background.
 */
public class AntiAddictionApi {
    private static final String LOG_TAG = "YSDK_AntiAddiction";
    private static final String KEY_VISITOR_ALLOWED = "visitor_allowed";
    private static final String KEY_TYPE = "type";
    private static final String KEY_TITLE = "title";
    private static final String KEY_CONTENT = "content";
    /** The visitor switch sent with the re-check after the player chose the visitor login. */
    private static final int VISITOR_SWITCH_ON = 1;

    private static volatile AntiAddictionApi instance;

    private volatile boolean mIsVisitorState = false;
    /** The "logging in as visitor" window shown while the re-check runs; main looper only. */
    private Dialog mRegisterWindow = null;
    private volatile long mGameStartTime = 0;
    private volatile long mBackgroundTime = 0;

    private AntiAddictionApi() {
    }

    public static AntiAddictionApi getInstance() {
        if (instance == null) {
            synchronized (AntiAddictionApi.class) {
                if (instance == null) {
                    instance = new AntiAddictionApi();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true when it took the login over: cb then gets exactly one call (after the player's
     * choice when a dialog is shown). Returns false when the reply has no anti-addiction data and
     * the caller completes the login itself.
     */
    public boolean checkAntiAddictionLoginRules(JSONObject judgeLoginData, JSONObject visitorLoginData,
                                                final LoginAntiAddictCallBack cb, boolean isCheckRealName) {
        Logger.d(LOG_TAG, "judge:" + judgeLoginData + ", visitor:" + visitorLoginData + ", isCheckRealName:" + isCheckRealName);
        if (isCheckRealName) {
            onRegisterWindowClose();
        }
        if (visitorLoginData != null) {
            if (isCheckRealName) {
                if (visitorLoginData.optInt(KEY_VISITOR_ALLOWED, 0) == 1) {
                    mIsVisitorState = true;
                    startPlayTime();
                    cb.onVisitorLogin();
                } else {
                    mIsVisitorState = false;
                    cb.onRealNameCheckFailed();
                }
            } else {
                mIsVisitorState = false;
                showRegisterChoice(visitorLoginData, cb);
            }
            return true;
        }
        mIsVisitorState = false;
        if (judgeLoginData != null) {
            final AntiAddictRet ret = new AntiAddictRet();
            ret.ret = 0;
            ret.flag = 0;
            ret.type = judgeLoginData.optInt(KEY_TYPE, 0);
            ret.title = judgeLoginData.optString(KEY_TITLE, "");
            ret.content = judgeLoginData.optString(KEY_CONTENT, "");
            showInstruction(ret, cb);
            return true;
        }
        startPlayTime();
        return false;
    }

    /**
     * Closes the visitor login window, when one is shown, once its re-check has ended.
     */
    public void onRegisterWindowClose() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (mRegisterWindow != null) {
                    mRegisterWindow.dismiss();
                    mRegisterWindow = null;
                }
            }
        });
    }

    public boolean isVisitorState() {
        return mIsVisitorState;
    }

    public void setGameBackground() {
        mBackgroundTime = System.currentTimeMillis();
        Logger.d(LOG_TAG, "game background, play time " + getGamePlayTime() / 1000 + " s");
    }

    /**
     * Moves the session start forward by the time spent in the background, so the play time
     * leaves it out.
     */
    public void resetGameStartFromBackground() {
        if (mGameStartTime > 0 && mBackgroundTime > 0) {
            mGameStartTime += System.currentTimeMillis() - mBackgroundTime;
        }
        mBackgroundTime = 0;
        Logger.d(LOG_TAG, "game foreground, play time " + getGamePlayTime() / 1000 + " s");
    }

    private void startPlayTime() {
        mGameStartTime = System.currentTimeMillis();
        mBackgroundTime = 0;
    }

    private long getGamePlayTime() {
        if (mGameStartTime == 0) {
            return 0;
        }
        long end = mBackgroundTime > 0 ? mBackgroundTime : System.currentTimeMillis();
        return end - mGameStartTime;
    }

    /**
     * "Register" ends the login (onRegisterRealName); "visitor" shows the waiting window and asks
     * for the re-check (onRequestLogin). Without an activity the player cannot choose, which is
     * taken as "register".
     */
    private void showRegisterChoice(final JSONObject visitorLoginData, final LoginAntiAddictCallBack cb) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                final Activity activity = YSDKSystem.getInstance().getActivity();
                if (activity == null) {
                    Logger.e(LOG_TAG, "no activity for the register choice");
                    cb.onRegisterRealName();
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(visitorLoginData.optString(KEY_TITLE, ""))
                        .setMessage(visitorLoginData.optString(KEY_CONTENT, ""))
                        .setCancelable(false)
                        .setPositiveButton(Res.string("com_tencent_ysdk_anti_addiction_register"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.d(LOG_TAG, "player chose register");
                                cb.onRegisterRealName();
                            }
                        })
                        .setNegativeButton(Res.string("com_tencent_ysdk_anti_addiction_visitor"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.d(LOG_TAG, "player chose visitor login");
                                mRegisterWindow = ProgressDialog.show(activity, null,
                                        activity.getString(Res.string("com_tencent_ysdk_anti_addiction_visitor_waiting")));
                                cb.onRequestLogin(VISITOR_SWITCH_ON);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * The login completes when the player confirms the instruction (at once without an activity).
     */
    private void showInstruction(final AntiAddictRet ret, final LoginAntiAddictCallBack cb) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                Activity activity = YSDKSystem.getInstance().getActivity();
                if (activity == null) {
                    Logger.e(LOG_TAG, "no activity for the instruction " + ret);
                    startPlayTime();
                    cb.onExecuteInstruction(ret);
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(ret.title)
                        .setMessage(ret.content)
                        .setCancelable(false)
                        .setPositiveButton(Res.string("com_tencent_ysdk_anti_addiction_confirm"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.d(LOG_TAG, "instruction confirmed " + ret);
                                startPlayTime();
                                cb.onExecuteInstruction(ret);
                            }
                        })
                        .show();
            }
        });
    }

    private void runOnUi(Runnable runnable) {
        new Handler(YSDKSystem.getInstance().getLooper(0)).post(runnable);
    }
}

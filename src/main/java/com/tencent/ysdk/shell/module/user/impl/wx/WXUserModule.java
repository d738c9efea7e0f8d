/*
 * Drives WeChat login and user-info queries: public calls post messages to a UI handler (the
 * WeChat auth request) or a background handler (local, timer, launch, real-name and user-info
 * flows), and each flow builds a LoginRequest or RelationRequest, sends an HTTP request through
 * YSDKServer and finishes in a response handler. WXLoginResponseHandler parses the server reply
 * into the request's WXUserLoginRet, may hand off to anti-addiction or real-name registration,
 * then saves the record, reports statistics and calls the game's UserListener. State is shared
 * through mLocalLoginRet (cached local record), mLaunchLoginRet (filled by handleIntent, consumed
 * by the launch login) and mLastRefreshTime (refresh throttle). init must run before any login or
 * query call, because the handlers and the WeChat API object are created there.
 */
package com.tencent.ysdk.shell.module.user.impl.wx;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.ysdk.framework.common.BaseRet;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationListener;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.UserToken;
import com.tencent.ysdk.module.user.WakeupRet;
import com.tencent.ysdk.module.user.impl.wx.qrcode.QRActivity;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.config.Config;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.framework.request.YSDKServer;
import com.tencent.ysdk.shell.framework.timertask.BaseTask;
import com.tencent.ysdk.shell.framework.timertask.TaskManager;
import com.tencent.ysdk.shell.libware.device.DeviceUtils;
import com.tencent.ysdk.shell.libware.util.YSDKTextUtils;
import com.tencent.ysdk.shell.module.Module;
import com.tencent.ysdk.shell.module.antiaddiction.AntiAddictionApi;
import com.tencent.ysdk.shell.module.antiaddiction.listener.LoginAntiAddictCallBack;
import com.tencent.ysdk.shell.module.realName.RealNameApi;
import com.tencent.ysdk.shell.module.realName.RealNameInnerListener;
import com.tencent.ysdk.shell.module.share.impl.IWXAPI;
import com.tencent.ysdk.shell.module.stat.StatConstants;
import com.tencent.ysdk.shell.module.stat.StatHelper;
import com.tencent.ysdk.shell.module.user.impl.UserInnerInterface;
import com.tencent.ysdk.shell.module.user.impl.wx.db.WXUserTableModel;
import com.tencent.ysdk.shell.module.user.impl.wx.request.WXUserAutoLoginRequest;
import com.tencent.ysdk.shell.module.user.impl.wx.request.WXUserFirstLoginRequest;
import com.tencent.ysdk.shell.module.user.impl.wx.request.WXUserInfoRequest;
import com.tencent.ysdk.shell.module.user.impl.wx.request.WXUserInfoResponse;
import com.tencent.ysdk.shell.module.user.impl.wx.request.WXUserLoginResponse;

import java.util.HashMap;
import java.util.Map;

public class WXUserModule extends Module implements UserInnerInterface {

    @SuppressWarnings("unused")
    public static final String LOG_TAG = "YSDK_USER_WX";
    /**
     * 2 * 60 * 60 = 7200 seconds, two hours; the refresh-token default below works out to
     * 2,592,000 seconds, thirty days.
     */
    protected static final int DEFAULT_WX_ACCESS_TOKEN_EXPIRATION = 2 * 60 * 60;
    protected static final int DEFAULT_WX_REFRESH_TOKEN_EXPIRATION = 30 * 24 * 60 * 60;
    /**
     * 1800 seconds; getWXUserLoginRet treats the access token as expired this long before its
     * stored expiry, e.g. an expiry of 10000 counts as expired once the clock passes 8200.
     */
    private static final int DEFAULT_WX_ACCESS_TOKEN_BUFFER = 30 * 60;
    /**
     * 86400 seconds; the refresh token is treated as expired one day before its stored expiry, and
     * this check runs before the access-token check.
     */
    private static final int DEFAULT_WX_REFRESH_TOKEN_BUFFER = 24 * 60 * 60;
    /**
     * Stat event names; the login ones are paired with tickets in sLoginEventParamsMap below.
     */
    public static final String STAT_EVENT_NAME_FRIST_SCAN_LOGIN = "YSDK_User_Login_FirstScanLogin_WX";
    private static final String STAT_EVENT_NAME_TIMER_LOGIN = "YSDK_User_Login_TimerLogin_WX";
    private static final String STAT_EVENT_NAME_QUERY_USER = "YSDK_User_UserInfo_WX";
    private static final String STAT_LOGIN_PLATFORM_WX = "wx";
    private static final String STAT_EVENT_NAME_LOCAL_LOGIN = "YSDK_User_Login_LocalLogin_WX";
    private static final String STAT_EVENT_NAME_FRIST_LOGIN = "YSDK_User_Login_FirstLogin_WX";
    private static final String STAT_EVENT_NAME_LAUNCHER_LOGIN = "YSDK_User_Login_LauncherLogin_WX";
    /**
     * Passed to WXUserAutoLoginRequest: the local, timer and real-name token checks send
     * CHECK_ATK, while the launch token check and refreshWXToken send NOT_CHECK_ATK.
     */
    private static final int LOGIN_FLAG_NOT_CHECK_ATK = 0;
    private static final int LOGIN_FLAG_CHECK_ATK = 1;
    /**
     * Scope list sent with the WeChat auth request in loginAsync.
     */
    private static final String WX_LOGIN_SCOPE = "snsapi_userinfo,snsapi_friend,snsapi_message";
    /**
     * Transaction tag attached to the auth request; handleIntent routes a callback whose
     * wx_transaction equals this value to handleLoginIntent.
     */
    public static final String WX_LOGIN_TRANSACTION = "YSDKAuthLogin";

    /**
     * Maps each login ticket to the stat event parameters used by reportWXLoginEvent and
     * reportWxLoginDetailInfo; a ticket not in the map falls back to the first-login name with
     * loginType "0".
     */
    private static final Map<Integer, LoginEventParams> sLoginEventParamsMap = new HashMap<>();
    /**
     * Message codes: code 1 is handled only by the UI handler, codes 2 to 5 only by the background
     * handler through dealWithHandlerInBGMsg.
     */
    static final int MSG_UI_USER_WX_AUTH_LOGIN = 1;
    static final int MSG_BG_USER_WX_LOCAL_LOGIN = 2;
    static final int MSG_BG_USER_WX_LAUNCH_LOGIN = 3;
    static final int MSG_BG_USER_WX_QUERY_USER = 4;
    static final int MSG_BG_USER_WX_REALNAME_CHECK_LOGIN = 5;

    static{
        // The loginType strings group tickets for reporting: "1" auth and scan, "4" all three
        // launcher tickets, "3" the timer (AUTO) tickets, "2" the LOCAL tickets; only the auth
        // login is reported as a Click event.
        sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_AUTH_LOGIN, new LoginEventParams(STAT_EVENT_NAME_FRIST_LOGIN, "1", StatConstants.EventType.Click));
        sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_SCAN_LOGIN, new LoginEventParams(STAT_EVENT_NAME_FRIST_SCAN_LOGIN, "1", StatConstants.EventType.Default));
        sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_LAUNCHER_TOKEN_CHECK, new LoginEventParams(STAT_EVENT_NAME_LAUNCHER_LOGIN, "4", StatConstants.EventType.Default));
        sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_LAUNCHER_BAD_LOGIN, new LoginEventParams(STAT_EVENT_NAME_LAUNCHER_LOGIN, "4", StatConstants.EventType.Default));
        sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_LAUNCHER_CODE_LOGIN, new LoginEventParams(STAT_EVENT_NAME_LAUNCHER_LOGIN, "4", StatConstants.EventType.Default));
        sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_AUTO_TOKEN_CHECK, new LoginEventParams(STAT_EVENT_NAME_TIMER_LOGIN, "3", StatConstants.EventType.Default));
        sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_AUTO_TOKEN_REFRESH, new LoginEventParams(STAT_EVENT_NAME_TIMER_LOGIN, "3", StatConstants.EventType.Default));
        sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_AUTO_LOGIN, new LoginEventParams(STAT_EVENT_NAME_TIMER_LOGIN, "3", StatConstants.EventType.Default));
        sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_LOCAL_TOKEN_CHECK, new LoginEventParams(STAT_EVENT_NAME_LOCAL_LOGIN, "2", StatConstants.EventType.Default));
        sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_LOCAL_TOKEN_REFRESH, new LoginEventParams(STAT_EVENT_NAME_LOCAL_LOGIN, "2", StatConstants.EventType.Default));
        sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_LOCAL_LOGIN, new LoginEventParams(STAT_EVENT_NAME_LOCAL_LOGIN, "2", StatConstants.EventType.Default));
    }
    /**
     * Both handlers are created in init; until then they are null and login, loginWithLocalRecord,
     * loginWithLaunchRecord and queryUserInfo would throw NullPointerException.
     */
    private Handler mUiHandler;
    private Handler mBgHandler;

    /**
     * Game-side listener for login and relation results; while it is null, notifyGameLogin and
     * notifyGameRelation only log a warning and the result is dropped.
     */
    UserListener mWXUserListener;

    /**
     * Created in init with the WX_APP_ID config value (default ""); null before init.
     */
    private IWXAPI mWXAPI = null;

    /**
     * In-memory copy of the last saved login record: loaded lazily from the database by
     * getWXUserLoginRet, replaced by saveWXUserLoginRetToDB and cleared by logout.
     * getWXUserLoginRet rewrites its ret, flag and msg in place on every read.
     */
    private WXUserLoginRet mLocalLoginRet = null;
    /**
     * Record from the latest WeChat wakeup or auth callback; set by handleLoginIntent, read and
     * then cleared by launchLoginAsync, and cleared by logout.
     */
    private WXUserLoginRet mLaunchLoginRet = null;
    /**
     * Only assigned true, in handleLoginIntent; once set, launchLoginAsync tickets code logins and
     * failures as REQUEST_TICKET_WX_AUTH_LOGIN instead of the launcher tickets.
     */
    private boolean mLaunchLoginRetIsFromAuthLogin = false;
    /**
     * Epoch seconds of the last refresh sent by refreshWXToken; starting at 0 lets the first
     * refresh through.
     */
    private long mLastRefreshTime = 0;

    public WXUserModule() {
        // Module name kept by the Module base class for this WeChat implementation.
        name = "user_wx";
    }

    private int checkWXEnv() {
        return 0;
    }
    @SuppressWarnings("ConstantConditions")
    private IWXAPI getIWXAPI() {
        // Returns the instance created in init, so it is null before init and loginAsync would
        // throw.
        return mWXAPI;
    }

    @Override
    protected void selfCheck() {
        // Delegates configuration checks to WXUserModuleSelfCheck.
        WXUserModuleSelfCheck.checkSDKConfig();
    }


    @Override
    public Object getPlatformObject() {
        // Exposes the WeChat API object built in init; null if init has not run.
        return mWXAPI;
    }

    /**
     * Turns a WeChat callback intent into a WakeupRet. Extras are copied into a fresh Bundle; a
     * null intent or extras, a missing wx_callback key, or a callback that is neither onReq nor
     * the login transaction yields null. Bundle.getInt returns 0 when wx_errCode is absent.
     */
    @Override
    public WakeupRet handleIntent(Intent intent) {
        Logger.d("YSDK_DOCTOR", "WX handleIntent");
        Bundle bundle = new Bundle();
        try {
            if (intent != null && intent.getExtras() != null) {
                bundle.putAll(intent.getExtras());
            } else {
                Logger.w(LOG_TAG, "WX handleIntent Bundle EMPTY");
                Logger.d("YSDK_LOGIN_WX", "wx handleIntent intent or extras null");
                return null;
            }
        } catch (Exception e) {
            // An exception while copying extras is only printed; processing continues with
            // whatever the Bundle holds, and the wx_callback check below then decides.
            e.printStackTrace();
        }

        if (!bundle.containsKey("wx_callback")) {
            return null;
        }

        String wxCallbackflag = bundle.getString("wx_callback");
        String transaction = bundle.getString("wx_transaction");
        int flag = bundle.getInt("wx_errCode");
        String errStr = bundle.getString("wx_errStr");

        Logger.d(LOG_TAG, "handleWXCallback flag: " + flag);
        Logger.d(LOG_TAG, "handleWXCallback wxCallbackFlag: " + wxCallbackflag);
        Logger.d(LOG_TAG, "handleWXCallback transaction: " + transaction);

        // onReq is tested first, so an onReq callback is never treated as a login even if it
        // carries the login transaction.
        if ("onReq".equals(wxCallbackflag)) {
            WakeupRet wakeupRet = handleOnReqIntent(flag, errStr, bundle);
            Logger.d("YSDK_LOGIN_WX", "wx handleIntent " + wakeupRet.ret);
            return wakeupRet;
        } else if (WX_LOGIN_TRANSACTION.equals(transaction)) {
            return handleLoginIntent(flag, errStr, bundle);
        } else {
            return null;
        }
    }

    /**
     * Handles the auth-login answer: flag and errStr are only logged, never checked, so even a
     * failed or cancelled auth returns ret 0. The open id and auth code are kept in
     * mLaunchLoginRet, which makes the next launchLoginAsync take its code-login branch with
     * ticket REQUEST_TICKET_WX_AUTH_LOGIN.
     */
    private WakeupRet handleLoginIntent(int flag, String errStr, Bundle bundle) {
        Logger.d(LOG_TAG, "handleLoginIntent errCode: " + flag);

        mLaunchLoginRetIsFromAuthLogin = true;
        String openId = bundle.getString("wx_openId");
        String code = bundle.getString("wx_code");

        WakeupRet wakeupRet = new WakeupRet();
        wakeupRet.ret = 0;
        // Platform value 2 is the one set on every WeChat result built in this class; null open id
        // or code are stored as "" so later reads never see null.
        wakeupRet.platform = 2;
        wakeupRet.open_id = openId == null ? "" : openId;
        wakeupRet.flag = 103002;
        // keep the auth code as the launch record for the following launch login
        WXUserLoginRet tempRet = new WXUserLoginRet();
        tempRet.open_id = openId == null ? "" : openId;
        tempRet.wx_code = code == null ? "" :code;
        mLaunchLoginRet = tempRet;
        return wakeupRet;
    }

    private WakeupRet handleOnReqIntent(int flag, String errStr, Bundle bundle) {
        // Returns a blank WakeupRet whatever the arguments; the caller logs its ret.
        Logger.d(LOG_TAG, "handleOnReqIntent errCode: " + flag);
        return new WakeupRet();
    }


    @Override
    public void init() {
        // Handlers are bound to loopers 0 and 1 from YSDKSystem, so auth requests run on the first
        // and all network-driven login work on the second; this must run before any login or query
        // call.
        Logger.d(LOG_TAG, "WXUserModule init start");
        mUiHandler = new HandlerInUI(YSDKSystem.getInstance().getLooper(0));
        mBgHandler = new HandlerInBG(YSDKSystem.getInstance().getLooper(1));
        mWXAPI = new IWXAPI(YSDKSystem.getInstance().getApplicationContext(), Config.readConfig("WX_APP_ID", ""));
    }

    @Override
    public void login() {
        // Only queues the work; loginAsync runs on the UI looper and the result comes back later
        // through handleIntent, not through this call.
        Logger.d("YSDK_DOCTOR", "WX OK-login");
        Message msg = new Message();
        msg.what = MSG_UI_USER_WX_AUTH_LOGIN;
        mUiHandler.sendMessage(msg);

    }
    @Override
    public void loginWithMemory() {
        // Unsupported for WeChat: nothing is queued and no listener is notified.
        Logger.d("YSDK_DOCTOR", "WX not support this kind of login");
    }

    @Override
    public void loginWithLocalRecord(boolean isAuto) {
        // arg1 carries isAuto: 1 routes to autoLoginAsync (timer tickets), 0 to localLoginAsync
        // (LOCAL tickets) in dealWithHandlerInBGMsg.
        Logger.d("YSDK_DOCTOR", "WX OK-loginWithLocalRecord");
        Message msg = new Message();
        msg.what = MSG_BG_USER_WX_LOCAL_LOGIN;
        msg.arg1 = isAuto ? 1 : 0;
        mBgHandler.sendMessage(msg);
    }

    @Override
    public UserLoginRet getLoginRecord() {
        // Runs synchronously on the caller's thread: getWXUserLoginRet reloads and re-grades the
        // local record, and the conversion may start a token refresh when the access token is near
        // expiry.
        Logger.d(LOG_TAG, "WX OK-getLoginRecord");
        return wxUserLoginRet2UserLoginRet(getWXUserLoginRet());
    }
    @Override
    public UserLoginRet getLaunchRecord() {
        // Returns the raw launch record without token entries; null when no wakeup is pending or
        // after a launch login or logout has cleared it.
        return mLaunchLoginRet;
    }
    @Override
    public void loginWithLaunchRecord() {
        // Queues launchLoginAsync, which consumes mLaunchLoginRet, so a second call without a new
        // wakeup ends in the failure branch.
        Logger.d("YSDK_DOCTOR", "WX OK-loginWithLaunchRecord");
        Message msg = new Message();
        msg.what = MSG_BG_USER_WX_LAUNCH_LOGIN;
        mBgHandler.sendMessage(msg);
    }

    @Override
    public void queryUserInfo(UserRelationListener listener) {
        Logger.d(LOG_TAG, "WX OK-queryUserInfo");
        // The listener rides in msg.obj; a null listener makes the result go to mWXUserListener
        // instead.
        Message msg = mBgHandler.obtainMessage(MSG_BG_USER_WX_QUERY_USER);
        msg.obj = listener;
        mBgHandler.sendMessage(msg);
    }

    @Override
    public void logout() {
        Logger.d(LOG_TAG, "logout");
        // Runs on the caller's thread and clears both in-memory records along with the stored
        // rows; no listener is notified and mLastRefreshTime is left as it is.
        int userNum = WXUserTableModel.clearUserLoginRet();
        mLocalLoginRet = null;
        mLaunchLoginRet = null;
        Logger.d("logoutAsync userNum:" + userNum);
    }
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // WeChat login does not use activity results, so this always reports the result as
        // unhandled.
        return false;
    }
    @Override
    public void setUserListener(UserListener listener) {
        Logger.d("YSDK_DOCTOR", "WX OK-setUserListener");
        // May be set before or after init; notifications made while it is null are lost.
        mWXUserListener = listener;
    }
    private void loginAsync() {
        // If sendAuthReq returns false the failure is only logged and no listener is notified, so
        // the game receives no login result for this attempt.
        Logger.d(LOG_TAG, "loginAsync");
        // WeChat answers through YSDKWXEntryActivity with the auth code (handleIntent).
        if (!getIWXAPI().sendAuthReq(WX_LOGIN_SCOPE, WX_LOGIN_TRANSACTION)) {
            Logger.w(LOG_TAG, "WeChat auth request not sent");
        }
    }

    /**
     * 扫码登录
     */
    private void scanLogin() {
        // Only opens QRActivity on the current activity; no LoginRequest or ticket is created
        // here.
        Logger.d(LOG_TAG, "lauchQRCodeActivity ");
        Logger.d("YSDK_LOGIN_WX", "wx scanLogin");

        QRActivity.enterActivity(YSDKSystem.getInstance().getActivity());
    }

    /**
     * Receives the outcome of checkAntiAddictionLoginRules for a parsed login response. Each
     * branch except onRequestLogin finishes the login by notifying the game and reporting with the
     * request's ticket; only onExecuteInstruction and onVisitorLogin save the record.
     */
    private class WxLoginAntiAddictCallback implements LoginAntiAddictCallBack {
        private LoginRequest request;

        public WxLoginAntiAddictCallback(LoginRequest request) {
            this.request = request;
        }

        @Override
        public void onExecuteInstruction(AntiAddictRet ret) {
            // The AntiAddictRet is not read; the parsed record is saved and passed on unchanged.
            saveWXUserLoginRetToDB(request.tempRet);
            notifyGameLogin(request.tempRet, request.ticket);
            reportWXLoginEvent(request.ticket, request.tempRet, null, request.requestStartTime, true);
        }

        @Override
        public void onRegisterRealName() {
            WXUserLoginRet tempRet = request.tempRet;
            // Marks the login as failed with flag 3103 without saving, so the stored local record
            // keeps its previous tokens.
            tempRet.ret = 1;
            tempRet.flag = 3103;
            tempRet.msg = "user need register realname";
            notifyGameLogin(tempRet, request.ticket);
            reportWXLoginEvent(request.ticket, tempRet, null, request.requestStartTime, true);
        }

        @Override
        public void onRealNameCheckFailed() {
            WXUserLoginRet tempRet = request.tempRet;
            // Same as onRegisterRealName but with flag 3101; the record is not saved.
            tempRet.ret = 1;
            tempRet.flag = 3101;
            tempRet.msg = "user not register realname";
            notifyGameLogin(tempRet, request.ticket);
            reportWXLoginEvent(request.ticket, tempRet, null, request.requestStartTime, true);
        }

        @Override
        public void onRequestLogin(int switchType) {
            // Re-runs the token check on the background looper: arg1 carries switchType and obj
            // the parsed record, which dealWithHandlerInBGMsg hands to verifyRealnameLoginAsync.
            Message message = new Message();
            message.what = MSG_BG_USER_WX_REALNAME_CHECK_LOGIN;
            message.arg1 = switchType;
            message.obj = request.tempRet;
            mBgHandler.sendMessage(message);
        }
        @Override
        public void onVisitorLogin() {
            WXUserLoginRet tempRet = request.tempRet;
            // Overwrites the status to success so the saved record and the Success stat page
            // reflect a visitor login.
            tempRet.ret = 0;
            tempRet.flag = 0;
            tempRet.msg = "visitor login";
            saveWXUserLoginRetToDB(tempRet);
            notifyGameLogin(request.tempRet, request.ticket);
            reportWXLoginEvent(request.ticket, request.tempRet, null, request.requestStartTime, true);
        }
    }

    /**
     * 下面的全部都是异步登陆
     */

    private void launchLoginAsync() {
        // Chooses among three branches from mLaunchLoginRet. A record with both tokens gets a
        // token check without ATK checking; a record with only a code, as left by
        // handleLoginIntent, gets a first-login request exchanging the code; anything else,
        // including null, is notified as failure at once. Example: after an auth callback with
        // code "c", the second branch sends WXUserFirstLoginRequest with ticket AUTH_LOGIN.
        Logger.d(LOG_TAG, "launchLoginAsync");
        Logger.d("YSDK_LOGIN_WX", "wx launch login");
        // 如果token好着的
        if (mLaunchLoginRet != null && !YSDKTextUtils.ckIsEmpty(mLaunchLoginRet.access_token)
                && !YSDKTextUtils.ckIsEmpty(mLaunchLoginRet.refresh_token)) {
            Logger.d(LOG_TAG, "REQUEST_TICKET_WAKEUP_TOKEN_LOGIN");
            Logger.d("YSDK_LOGIN_WX", "wx check token");
            LoginRequest request = new LoginRequest();
            // The request keeps its own reference to the record, so clearing mLaunchLoginRet at
            // the end does not affect the response handler, which fills this same object.
            request.tempRet = mLaunchLoginRet;
            request.requestStartTime = System.currentTimeMillis();
            request.ticket = LoginRequest.REQUEST_TICKET_WX_LAUNCHER_TOKEN_CHECK;
            HttpResponseHandler<WXUserLoginResponse> handler = new WXLoginResponseHandler(request);
            WXUserAutoLoginRequest loginHttpRequest = new WXUserAutoLoginRequest(request.ticket,
                    mLaunchLoginRet.open_id, mLaunchLoginRet.access_token,
                    mLaunchLoginRet.refresh_token, mLaunchLoginRet.getRegChannel(),
                    LOGIN_FLAG_NOT_CHECK_ATK, handler);
            YSDKServer.getInstance().doRequest(loginHttpRequest);
        } else
            // 如果token不好但是code还行的
            if (mLaunchLoginRet != null && !YSDKTextUtils.ckIsEmpty(mLaunchLoginRet.wx_code)) {
                Logger.d(LOG_TAG, "REQUEST_TICKET_WAKEUP_CODE_LOGIN");
                Logger.d("YSDK_LOGIN_WX", "wx check first token");
                LoginRequest request = new LoginRequest();
                request.requestStartTime = System.currentTimeMillis();
                if(mLaunchLoginRetIsFromAuthLogin)
                    request.ticket = LoginRequest.REQUEST_TICKET_WX_AUTH_LOGIN;
                else
                    request.ticket = LoginRequest.REQUEST_TICKET_WX_LAUNCHER_CODE_LOGIN;
                request.tempRet = mLaunchLoginRet;
                HttpResponseHandler<WXUserLoginResponse> handler = new WXLoginResponseHandler(request);
                WXUserFirstLoginRequest loginHttpRequest = new WXUserFirstLoginRequest("",
                        mLaunchLoginRet.wx_code, request.ticket, handler);
                YSDKServer.getInstance().doRequest(loginHttpRequest);
            } else {
                WXUserLoginRet tempRet;
                // Defaults to the launcher-bad ticket; both it and AUTH_LOGIN are auth types in
                // notifyGameLogin (login type 0), but they report under different stat events.
                int loginType = LoginRequest.REQUEST_TICKET_WX_LAUNCHER_BAD_LOGIN;
                if (mLaunchLoginRet != null) {
                    Logger.d(LOG_TAG, "wx login failed");
                    // Reuses the launch record so its open id reaches the game; its msg is left as
                    // it was.
                    tempRet = mLaunchLoginRet;
                    tempRet.ret = 1;
                    tempRet.platform = 2;
                    if(mLaunchLoginRetIsFromAuthLogin)
                        loginType = LoginRequest.REQUEST_TICKET_WX_AUTH_LOGIN;
                } else {
                    Logger.d(LOG_TAG, "wake up login failed, token is not good!");
                    tempRet = new WXUserLoginRet();
                    tempRet.ret = 1;
                    tempRet.platform = 2;
                    tempRet.msg = "wake up login failed, token is not good!";
                    if(mLaunchLoginRetIsFromAuthLogin)
                        loginType = LoginRequest.REQUEST_TICKET_WX_AUTH_LOGIN;
                }
                notifyGameLogin(tempRet, loginType);
                reportWXLoginEvent(loginType, tempRet, null, System.currentTimeMillis(), true);
            }
        // Runs on every branch, so each launch record is used at most once.
        mLaunchLoginRet = null;
    }

    public void autoLoginAsync() {
        // Timer-driven variant of localLoginAsync: same decisions, but with the AUTO tickets,
        // which notifyGameLogin maps to login type 2 and which skip the anti-addiction check in
        // handleSuccResponse.
        Logger.d(LOG_TAG, "autoLoginAsync");

        WXUserLoginRet tempRet = getWXUserLoginRet();
        // ret 0 here means getWXUserLoginRet found both tokens outside their expiry buffers.
        if (tempRet != null && tempRet.ret == 0) {
            Logger.d("YSDK_LOGIN_WX", "local auto login");
            Logger.d(LOG_TAG, "REQUEST_TICKET_AUTO_LOGIN");
            LoginRequest request = new LoginRequest();
            request.requestStartTime = System.currentTimeMillis();
            request.ticket = LoginRequest.REQUEST_TICKET_WX_AUTO_TOKEN_CHECK;
            request.tempRet = tempRet;
            HttpResponseHandler<WXUserLoginResponse> handler = new WXLoginResponseHandler(request);
            WXUserAutoLoginRequest loginHttpRequest = new WXUserAutoLoginRequest(
                    request.ticket,
                    tempRet.open_id, tempRet.access_token, tempRet.refresh_token,
                    tempRet.getRegChannel(), LOGIN_FLAG_CHECK_ATK, handler);
            YSDKServer.getInstance().doRequest(loginHttpRequest);
        } else {
            //刷新atk
            if(tempRet != null && 102002 == tempRet.flag) {
                // Flag 102002 means only the access token is near expiry; the refresh response
                // handler will notify the game. If refreshWXToken drops the call inside its
                // 60-second window, no notification is sent for this attempt.
                refreshWXToken(LoginRequest.REQUEST_TICKET_WX_AUTO_TOKEN_REFRESH, tempRet);
                return;
            }
            Logger.d("YSDK_LOGIN_WX", "local auto login fail");
            /** 本地login失败 直接抛出错误给上层*/
            tempRet = new WXUserLoginRet();
            // Refresh token expired or missing: the game gets flag 3100 immediately and no request
            // is sent.
            tempRet.platform = 2;
            tempRet.ret = 1;
            tempRet.flag = 3100;
            tempRet.msg = "wx local token invalid";
            notifyGameLogin(tempRet, LoginRequest.REQUEST_TICKET_WX_AUTO_LOGIN);
            reportWXLoginEvent(LoginRequest.REQUEST_TICKET_WX_AUTO_LOGIN, tempRet, null, System.currentTimeMillis(), true);
        }
    }

    public void localLoginAsync() {

        Logger.d(LOG_TAG, "localLoginAsync");
        // Same grading as autoLoginAsync but with the LOCAL tickets, which map to login type 1 and
        // do go through the anti-addiction check on success.
        WXUserLoginRet tempRet = getWXUserLoginRet();
        if (tempRet != null && tempRet.ret == 0) {

            Logger.d("YSDK_LOGIN_WX", "wx local login async");
            Logger.d(LOG_TAG, "REQUEST_TICKET_CHECK_TOKEN");
            LoginRequest request = new LoginRequest();
            request.requestStartTime = System.currentTimeMillis();
            request.ticket = LoginRequest.REQUEST_TICKET_WX_LOCAL_TOKEN_CHECK;
            request.tempRet = tempRet;
            HttpResponseHandler<WXUserLoginResponse> handler = new WXLoginResponseHandler(request);
            WXUserAutoLoginRequest loginHttpRequest = new WXUserAutoLoginRequest(
                    request.ticket,
                    tempRet.open_id, tempRet.access_token, tempRet.refresh_token,
                    tempRet.getRegChannel(), LOGIN_FLAG_CHECK_ATK, handler);
            YSDKServer.getInstance().doRequest(loginHttpRequest);
        } else {
            if(tempRet != null && 102002 == tempRet.flag) {
                refreshWXToken(LoginRequest.REQUEST_TICKET_WX_LOCAL_TOKEN_REFRESH, tempRet);
                return;
            }
            Logger.d("YSDK_LOGIN_WX", "wx local login async fail");
            tempRet = new WXUserLoginRet();
            tempRet.platform = 2;
            tempRet.ret = 1;
            tempRet.flag = 3100;
            tempRet.msg = "wx local token invalid";
            notifyGameLogin(tempRet, LoginRequest.REQUEST_TICKET_WX_LOCAL_LOGIN);
            reportWXLoginEvent(LoginRequest.REQUEST_TICKET_WX_LOCAL_LOGIN, tempRet, null, System.currentTimeMillis(), true);
        }
    }

    private void refreshWXToken(int loginType, WXUserLoginRet tempRet) {
        Logger.d(LOG_TAG, "refreshWXToken");
        // Throttle in epoch seconds: with mLastRefreshTime 1000, a call at 1030 gives 30 < 60 and
        // is dropped; a call at 1060 is sent and stores 1060. The time is stored before sending,
        // so a failed refresh still blocks another for a minute.
        if (System.currentTimeMillis() / 1000 - mLastRefreshTime < 60) {
            Logger.d(LOG_TAG, "a refreshWXToken send less than one minute, this one is abandoned");
            return;
        }

        mLastRefreshTime = System.currentTimeMillis() / 1000;
        LoginRequest request = new LoginRequest();
        request.requestStartTime = System.currentTimeMillis();
        request.ticket = loginType;
        request.tempRet = tempRet;
        HttpResponseHandler<WXUserLoginResponse> handler = new WXLoginResponseHandler(request);
        // Refresh reuses the token-check request with NOT_CHECK_ATK and the caller's ticket, so
        // the response is handled like any other login.
        WXUserAutoLoginRequest loginHttpRequest = new WXUserAutoLoginRequest(
                request.ticket,
                tempRet.open_id, tempRet.access_token, tempRet.refresh_token,
                tempRet.getRegChannel(), LOGIN_FLAG_NOT_CHECK_ATK, handler);
        YSDKServer.getInstance().doRequest(loginHttpRequest);
    }
    private void verifyRealnameLoginAsync (WXUserLoginRet tempRet, int switchType){
        // Reached only from WxLoginAntiAddictCallback.onRequestLogin; a null record sends nothing
        // and notifies no one. isCheckRealName makes the response handler close the register
        // window on failure.
        if(tempRet != null) {
            Logger.d("YSDK_LOGIN_GUEST","wx guest login visitorSwitch "+switchType +" , qId " + TextUtils.isEmpty(DeviceUtils.getQImei()));
            LoginRequest request = new LoginRequest();
            request.requestStartTime = System.currentTimeMillis();
            request.ticket = LoginRequest.REQUEST_TICKET_WX_LOCAL_TOKEN_CHECK;
            request.tempRet = tempRet;
            request.isCheckRealName = true;
            HttpResponseHandler<WXUserLoginResponse> handler = new WXLoginResponseHandler(request);
            WXUserAutoLoginRequest loginHttpRequest = new WXUserAutoLoginRequest(
                    request.ticket,
                    tempRet.open_id, tempRet.access_token, tempRet.refresh_token,
                    tempRet.getRegChannel(), LOGIN_FLAG_CHECK_ATK, handler);
            // Carries the anti-addiction switchType to the server for this re-check only.
            loginHttpRequest.setVisitorSwitch(switchType);
            YSDKServer.getInstance().doRequest(loginHttpRequest);
        }
    }
    private void queryUserInfoAsync(final UserRelationListener listener) {
        Logger.d(LOG_TAG, "queryUserInfoAsync");
        // Only a record graded ret 0 leads to a network query; an access token near expiry (flag
        // 102002) counts as failure here and no refresh is started.
        final RelationRequest request = new RelationRequest();
        request.requestStartTime = System.currentTimeMillis();
        request.listener = listener;
        WXUserLoginRet tempRet = getWXUserLoginRet();
        /**如果拿到本地信息 直接走网络步骤 生成代码WXUserInfoResponseHandler类处理回包逻辑*/
        if (tempRet.ret == 0) {
            request.openId = tempRet.open_id;
            // The open id is kept on the request so the response handler can look up the cached
            // PersonInfo and tag reports with it.
            WXUserInfoRequest personRequest = new WXUserInfoRequest(tempRet.open_id, tempRet.access_token, new WXUserInfoResponseHandler(request));
            YSDKServer.getInstance().doRequest(personRequest);

        } else {
            /** 如果本地token不好 直接抛错给GameRelation**/
            Logger.d(LOG_TAG, "get local wechat record failed");
            // Local record unusable: flag 3100 is delivered right away to the given listener, or
            // to mWXUserListener when none was passed, and reported with the LOGIN_BAD ticket.
            UserRelationRet relationRet = new UserRelationRet();
            relationRet.ret = 1;
            relationRet.flag = 3100;
            relationRet.msg = "get local wechat record failed";
            relationRet.info_type = 1;
            relationRet.platform = 2;

            if (listener != null) {
                Logger.d("notify relation to :" + listener.toString());
                listener.OnRelationNotify(relationRet);
            } else {
                notifyGameRelation(relationRet);
            }

            reportUserInfoEvent(RelationRequest.REQUEST_TICKET_WX_USER_LOGIN_BAD,
                    relationRet.flag,
                    relationRet.msg,
                    tempRet.open_id,
                    null,
                    System.currentTimeMillis());
        }
    }


    /**
     * Runs on the background looper; message codes not listed are ignored.
     */
    void dealWithHandlerInBGMsg(@SuppressWarnings("NullableProblems") Message msg) {

        switch (msg.what) {
            case MSG_BG_USER_WX_LOCAL_LOGIN: {
                // arg1 is 1 when loginWithLocalRecord was called with isAuto true.
                if(msg.arg1 > 0) {
                    Logger.w(LOG_TAG, "localLoginAsync is auto!!!");
                    autoLoginAsync();
                } else {
                    Logger.w(LOG_TAG, "localLoginAsync is not auto!!!");
                    localLoginAsync();
                }
                break;
            }
            case MSG_BG_USER_WX_LAUNCH_LOGIN:{
                launchLoginAsync();
                break;
            }
            case MSG_BG_USER_WX_QUERY_USER: {
                UserRelationListener listener = null;
                Object object = msg.obj;
                // A non-listener obj is logged and the query proceeds with a null listener, so the
                // result goes to mWXUserListener.
                if (object != null && object instanceof UserRelationListener) {
                    listener = (UserRelationListener) object;
                } else {
                    Logger.w(LOG_TAG, "queryUserInfoAsync listener is null");
                }
                queryUserInfoAsync(listener);
                break;
            }
            case MSG_BG_USER_WX_REALNAME_CHECK_LOGIN: {
                Logger.d("YSDK_LOGIN_GUEST","wx guest login");
                // An obj that is not a WXUserLoginRet is dropped without any notification.
                if(msg.obj instanceof WXUserLoginRet) {
                    WXUserLoginRet loginRet = (WXUserLoginRet)msg.obj;
                    verifyRealnameLoginAsync(loginRet, msg.arg1);
                }
                break;
            }
        }
    }

    /**
     * Fills the common login stat fields into the caller's map; loginType is the group string from
     * sLoginEventParamsMap, loginErrorCode the record's flag and loginResponseErrorCode its
     * errorCode, which is the server flag on the failure path. An exception is logged and leaves
     * the map partly filled, and the report still goes out.
     */
    void fillReportEventParams(int loginType, WXUserLoginRet loginRet, String loginEventType, Map<String, String> eventParams){
        try {
            eventParams.put("ticket", "" + loginType);
            eventParams.put("isFirst", String.valueOf(loginRet.getUserType()));
            eventParams.put("channel", YSDKSystem.getInstance().getChannelId());
            eventParams.put("regChannel", loginRet.getRegChannel());
            eventParams.put("offerid", YSDKSystem.getInstance().getOfferId());
            eventParams.put("loginPlatform", STAT_LOGIN_PLATFORM_WX);
            eventParams.put("loginType", loginEventType);
            eventParams.put("loginErrorCode", String.valueOf(loginRet.flag));
            eventParams.put("loginResponseErrorCode", String.valueOf(loginRet.errorCode));

            eventParams.put("loginIsVisitor", AntiAddictionApi.getInstance().isVisitorState() ? "1" : "0");
            Logger.d("loginIsVisitor" + (AntiAddictionApi.getInstance().isVisitorState() ?"1":"0"));
        } catch (Exception e) {
            Logger.e(LOG_TAG, e);
        }
    }

    void reportWxLoginEvent(WXUserLoginRet loginRet, long requestStartTime,
                                    boolean hasDeviceInfo, StatConstants.EventType type, Map<String, String> reportData) {
        String pageName = "";
        String msg;
        // Success or failure page is chosen by flag alone, not ret; for example onVisitorLogin's
        // flag 0 reports under the Success page.
        if (loginRet.flag == 0) {
            pageName = "YSDK_User_Login_Success";
            msg = loginRet.msg;
        } else {
            pageName = "YSDK_User_Login_Fail";
            msg = loginRet.msg;
        }

        StatHelper.reportEventData(pageName,
                loginRet.flag,
                msg,
                2,
                loginRet.open_id,
                reportData,
                requestStartTime,
                hasDeviceInfo,
                type,
                "");

    }


    /**
     * Resolves the ticket's stat parameters, with a fallback for unmapped tickets, then fills the
     * map and sends the login event. Example: ticket 9 (AUTO_TOKEN_CHECK) reports loginType "3"
     * with the Default event type; ticket 12 reports "1".
     */
    protected void reportWXLoginEvent(int loginType, WXUserLoginRet loginRet, Map<String, String> eventParams,
                                      long requestStartTime, boolean hasDeviceInfo) {
        LoginEventParams reportParams = null;
        if(sLoginEventParamsMap.containsKey(loginType)) {
            reportParams = sLoginEventParamsMap.get(loginType);
        }
        if(reportParams == null) {
            reportParams = new LoginEventParams(STAT_EVENT_NAME_FRIST_LOGIN, "0", StatConstants.EventType.Default);
        }
        if(eventParams == null) {
            eventParams = new HashMap<>();
        }
        fillReportEventParams(loginType, loginRet, reportParams.loginType, eventParams);
        reportWxLoginEvent(loginRet, requestStartTime, hasDeviceInfo, reportParams.loginEventType, eventParams);
    }

    /**
     * Builds the game-facing result with two token entries, type 3 for the access token and type 4
     * for the refresh token, each with its expiry.
     */
    private UserLoginRet wxUserLoginRet2UserLoginRet(WXUserLoginRet wxUserLoginRet) {
        Logger.d(LOG_TAG, "WXUserLoginRet2UserLoginRet");
        UserLoginRet userLoginRet = new UserLoginRet(wxUserLoginRet);
        userLoginRet.platform = 2;
        if (wxUserLoginRet != null) {
            UserToken token = new UserToken();
            token.type = 3;
            token.value = wxUserLoginRet.access_token;
            token.expiration = wxUserLoginRet.access_token_expire;
            userLoginRet.token.add(token);
            token = new UserToken();
            token.type = 4;
            token.value = wxUserLoginRet.refresh_token;
            token.expiration = wxUserLoginRet.refresh_token_expire;
            userLoginRet.token.add(token);
            if (102002 == wxUserLoginRet.flag) {
                Logger.d(LOG_TAG, "getWXUserLoginRet, access token expired, ysdk auto refresh");
                // The game sees flag 3102 rather than 102002, and a refresh starts for
                // mLocalLoginRet, not the argument; because notifyGameLogin also calls this,
                // notifying a record with flag 102002 triggers a refresh, limited by the 60-second
                // throttle.
                userLoginRet.flag = 3102;
                userLoginRet.msg = wxUserLoginRet.msg + "ysdk Login_CheckingToken now";
                //刷新atk
                refreshWXToken(LoginRequest.REQUEST_TICKET_WX_LOCAL_TOKEN_REFRESH, mLocalLoginRet);
            }
        }
        return userLoginRet;

    }
    /**
     * Final step of every login path. A null record becomes a failure with flag 2004. The ticket
     * sets the record's login type: auth tickets give 0, LOCAL tickets give 1, AUTO tickets give
     * 2; the scan ticket matches none and keeps whatever type the record had.
     */
    public void notifyGameLogin(WXUserLoginRet tempRet, int loginType) {

        if (tempRet == null) {
            tempRet = new WXUserLoginRet();
            tempRet.ret = 1;
            tempRet.flag = 2004;
            tempRet.msg = "notify game login ret is null";
        }
        //set login type
        if (isLoginTypeAuth(loginType)) {
            tempRet.setLoginType(0);
        } else if (isLoginTypeAuto(loginType)) {
            tempRet.setLoginType(1);
        } else if (isLoginTypeTimer(loginType)){
            tempRet.setLoginType(2);
        }
        Logger.d(LOG_TAG, "notifyGameLogin:" + tempRet.toString());
        // Conversion happens only when a listener exists, so with no listener the refresh side
        // effect in wxUserLoginRet2UserLoginRet does not run either.
        if(mWXUserListener != null) {
            Logger.d("YSDK_LOGIN_WX", "notify login ret " + tempRet.ret + " , flag "+tempRet.flag);
            UserLoginRet userLoginRet = wxUserLoginRet2UserLoginRet(tempRet);
            mWXUserListener.OnLoginNotify(userLoginRet);
            Logger.d(LOG_TAG, "mWXUserListener.OnLoginNotify");
        } else {
            Logger.w(LOG_TAG, "mWXUserListener not set");
        }
    }
    private void notifyGameRelation(UserRelationRet relation) {
        // A null relation becomes a failure with flag -1 so the listener always receives an
        // object.
        if (relation == null) {
            relation = new UserRelationRet();
            relation.ret = 1;
            relation.flag = -1;
            relation.msg = "notify game relation ret is null";
        }

        Logger.d(LOG_TAG, "notifyGameRelation:" + relation.toString());

        if(mWXUserListener != null && relation != null) {
            mWXUserListener.OnRelationNotify(relation);
            Logger.d(LOG_TAG, "mWXUserListener.OnRelationNotify");
        } else {
            Logger.w(LOG_TAG, "mWXUserListener not set");
        }
    }

    private void saveWXUserLoginRetToDB(WXUserLoginRet userRet) {
        Logger.d(LOG_TAG, "save WXUserLoginRet To DB");
        // The cache takes this same object, so later in-place status changes from
        // getWXUserLoginRet also change the record the finished request holds.
        mLocalLoginRet = userRet;
        WXUserTableModel.saveUserLoginRet(userRet);
    }
    private WXUserLoginRet readLastWXUserLoginRetFormDB() {
        Logger.d(LOG_TAG, "read Last WXUserLoginRet Form DB");
        // Returns the most recent stored login record through WXUserTableModel.
        return WXUserTableModel.readLastUserLoginRet();
    }

    /** 获取本地微信登陆态*/
    private WXUserLoginRet getWXUserLoginRet() {
        // Grades the cached or stored record in epoch seconds, checking refresh before access.
        // With now 100000 and refresh expiry 150000, 150000 - 86400 = 63600 is passed, giving ret
        // 1 flag 3100. With refresh expiry 200000 and access expiry 101000, 101000 - 1800 = 99200
        // is passed, giving flag 102002. With access expiry 105000 it is ret 0. The returned
        // object is the cache itself.
        Logger.d(LOG_TAG, "getWXUserLoginRet");

        WXUserLoginRet userLoginRet = null;
        if (mLocalLoginRet != null) {
            userLoginRet = mLocalLoginRet;
        } else {
            userLoginRet = readLastWXUserLoginRetFormDB();
            mLocalLoginRet = userLoginRet;
        }
        long curTime = System.currentTimeMillis() / 1000;
        if (curTime > userLoginRet.refresh_token_expire - DEFAULT_WX_REFRESH_TOKEN_BUFFER) {
            // Both sub-branches give ret 1 flag 3100; only the message tells an expired refresh
            // token from an empty one.
            if (!YSDKTextUtils.ckIsEmpty(userLoginRet.refresh_token)) {
                Logger.d(LOG_TAG, "UserLoginRet flag：102003;wx refresh token expired！");
                mLocalLoginRet.ret = 1;
                mLocalLoginRet.flag = 3100;
                mLocalLoginRet.msg = "wx refresh token expired!";
            } else {
                Logger.d(LOG_TAG, "UserLoginRet flag：3100;get login ret failed, on login recrod in db! ");
                mLocalLoginRet.ret = 1;
                mLocalLoginRet.flag = 3100;
                mLocalLoginRet.msg = "get login ret failed, on login recrod in db!";
            }
        } else if (curTime > userLoginRet.access_token_expire - DEFAULT_WX_ACCESS_TOKEN_BUFFER) {
            mLocalLoginRet.ret = 1;
            mLocalLoginRet.flag = 102002;
            mLocalLoginRet.msg = "wx access token expired！";
        } else {
            mLocalLoginRet.ret = 0;
            mLocalLoginRet.flag = 0;
            mLocalLoginRet.msg = "wx login succ！";
        }
        return mLocalLoginRet;
    }

    /**
     * 上报查询用户信息的事件
     * @param loginType 上报的ticket
     * @param errorCode 错误码
     * @param errorMsg 错误信息
     * @param userInfo 用户openId
     * @param eventParams 上报的参数
     * @param timeMillis 上报的请求时间毫秒
     */
    private void reportUserInfoEvent(int loginType, int errorCode, String errorMsg,
                                     String userInfo,
                                     Map<String, String> eventParams,
                                     long timeMillis) {
        // The ticket is always written into the map, overriding any ticket key the caller put
        // there.
        if(eventParams == null) {
            eventParams = new HashMap<>();
        }
        eventParams.put("ticket", "" + loginType);
        StatHelper.reportApiEventWithDeviceInfo(STAT_EVENT_NAME_QUERY_USER, errorCode, errorMsg, 2,
                userInfo, eventParams, timeMillis, true);

    }

    /**
     * Builds the relation result. ret 0 with user info succeeds (REMOTE_SUCC); ret 0 without it
     * fails with 3201. A non-zero ret with session flag 100000, 100101, 100102 or -65 falls back
     * to the PersonInfo cached for the open id (LOCAL_SUCC, or 100105 LOCAL_BAD); any other
     * failure is 100105 REMOTE_BAD. Each branch reports once before delivery.
     */
    private void dealWithWXUserInfoResponse(WXUserInfoResponse response, RelationRequest request) {
        Logger.d(LOG_TAG, response.toString());
        UserRelationRet relationRet = new UserRelationRet();
        // Starting value only; every branch below assigns its own ticket before reporting.
        int loginType = RelationRequest.REQUEST_TICKET_WX_USER_REMOTE_BAD;
        /**如果登陆 且userInfo有效 直接返回*/
        if (0 == response.ret) {
            // A response can report ret 0 and still carry no user info; that case is treated as
            // failure.
            if (response.userInfo != null) {
                relationRet.ret = 0;
                relationRet.flag = 0;
                relationRet.msg = "wx query user info succ!";
                relationRet.persons.add(response.userInfo);
                loginType = RelationRequest.REQUEST_TICKET_WX_USER_REMOTE_SUCC;
                reportUserInfoEvent(loginType, relationRet.flag, relationRet.msg, request.openId, null, System.currentTimeMillis());
            } else {
                /** 如果UserInfo无效 直接抛错*/
                relationRet.ret = 1;
                relationRet.flag = 3201;
                relationRet.msg = response.toString();
                loginType = RelationRequest.REQUEST_TICKET_WX_USER_REMOTE_BAD;
                reportUserInfoEvent(loginType, relationRet.flag, relationRet.msg, request.openId, null, System.currentTimeMillis());
            }
        } else {
            /** 如果登陆webServer返回登陆态过期/被顶 尝试从本地拿weChat基本信息返回给上层*/
            if (100000 == response.flag
                    || 100101 == response.flag
                    || 100102 == response.flag
                    || -65 == response.flag) {
                // Same session flags as in handleHadRegisterRealNameResponse; a cached entry
                // counts only if its openId is non-empty.
                PersonInfo localPersonInfo = WXUserTableModel.readPersonInfoByOpenId(request.openId);
                if (localPersonInfo != null && !YSDKTextUtils.ckIsEmpty(localPersonInfo.openId)) {
                    relationRet.ret = 0;
                    relationRet.flag = 0;
                    relationRet.msg = "wx query user info succ from local cache!";
                    relationRet.persons.add(localPersonInfo);
                    loginType = RelationRequest.REQUEST_TICKET_WX_USER_LOCAL_SUCC;
                    reportUserInfoEvent(loginType, relationRet.flag, relationRet.msg, request.openId, null, System.currentTimeMillis());
                } else {
                    /** 本地userInfo为空 抛错 错误信息为login的错误信息*/
                    relationRet.ret = 1;
                    relationRet.flag = 100105;
                    relationRet.msg = "wx query user info from local cache failed!";
                    relationRet.msg += response.toString();
                    loginType = RelationRequest.REQUEST_TICKET_WX_USER_LOCAL_BAD;
                    reportUserInfoEvent(loginType, relationRet.flag, relationRet.msg, request.openId, null, System.currentTimeMillis());
                }
            } else {
                relationRet.ret = 1;
                relationRet.flag = 100105;
                relationRet.msg = response.toString();
                loginType = RelationRequest.REQUEST_TICKET_WX_USER_REMOTE_BAD;
                reportUserInfoEvent(loginType, relationRet.flag, relationRet.msg, request.openId, null, System.currentTimeMillis());
            }
        }
        // Set after the branches so success and failure results carry the same info type and
        // platform.
        relationRet.info_type = 1;
        relationRet.platform = 2;
        // A per-call listener takes precedence; otherwise the module listener gets the result.
        if (request.listener != null) {
            Logger.d("notify relation to :" + request.listener.toString());
            request.listener.OnRelationNotify(relationRet);
        } else {
            notifyGameRelation(relationRet);
        }
    }


    /**
     * Tickets notifyGameLogin maps to login type 0: auth login and the three launcher tickets.
     */
    boolean isLoginTypeAuth(int loginType) {
        return loginType == LoginRequest.REQUEST_TICKET_WX_AUTH_LOGIN
                || loginType == LoginRequest.REQUEST_TICKET_WX_LAUNCHER_TOKEN_CHECK
                || loginType == LoginRequest.REQUEST_TICKET_WX_LAUNCHER_CODE_LOGIN
                || loginType == LoginRequest.REQUEST_TICKET_WX_LAUNCHER_BAD_LOGIN;
    }
    /**
     * The three AUTO tickets, used by autoLoginAsync; notifyGameLogin maps them to login type 2.
     */
    boolean isLoginTypeTimer(int loginType) {
        return loginType == LoginRequest.REQUEST_TICKET_WX_AUTO_LOGIN
                || loginType == LoginRequest.REQUEST_TICKET_WX_AUTO_TOKEN_CHECK
                || loginType == LoginRequest.REQUEST_TICKET_WX_AUTO_TOKEN_REFRESH;
    }
    /**
     * The three LOCAL tickets, used by localLoginAsync and refreshes started from the local
     * record; mapped to login type 1.
     */
    boolean  isLoginTypeAuto(int loginType) {
        return loginType == LoginRequest.REQUEST_TICKET_WX_LOCAL_LOGIN
                || loginType == LoginRequest.REQUEST_TICKET_WX_LOCAL_TOKEN_CHECK
                || loginType == LoginRequest.REQUEST_TICKET_WX_LOCAL_TOKEN_REFRESH;
    }
    /**
     * False only for the three AUTO tickets, so timer-driven logins skip the anti-addiction check
     * in handleSuccResponse; every other ticket, including LOCAL_TOKEN_REFRESH and the launcher
     * tickets, goes through it.
     */
    private boolean isNotRefreshToken(LoginRequest request) {
        return request.ticket != LoginRequest.REQUEST_TICKET_WX_AUTO_LOGIN
                && request.ticket != LoginRequest.REQUEST_TICKET_WX_AUTO_TOKEN_CHECK
                && request.ticket != LoginRequest.REQUEST_TICKET_WX_AUTO_TOKEN_REFRESH;
    }
    /**
     * Stat parameters for one ticket: event name, the loginType group string and the event type.
     * The outer class reads the private fields directly.
     */
    static class LoginEventParams {
        private String loginEventName;
        private String loginType;
        private StatConstants.EventType loginEventType;
        public LoginEventParams(String loginEventName, String loginType, StatConstants.EventType loginEventType) {
            this.loginEventName = loginEventName;
            this.loginType = loginType;
            this.loginEventType = loginEventType;
        }
    }


    /**
     * Per-attempt state handed to WXLoginResponseHandler; the ticket selects stat parameters,
     * login type, anti-addiction handling and real-name handling. Every caller in this class
     * replaces the default tempRet with the record being checked.
     */
    protected class LoginRequest {
        protected static final int REQUEST_TICKET_WX_AUTH_LOGIN = 1;
        protected static final int REQUEST_TICKET_WX_LOCAL_TOKEN_CHECK = 2;
        protected static final int REQUEST_TICKET_WX_LOCAL_TOKEN_REFRESH = 3;
        protected static final int REQUEST_TICKET_WX_LAUNCHER_TOKEN_CHECK = 7;
        protected static final int REQUEST_TICKET_WX_LAUNCHER_BAD_LOGIN = 8;
        protected static final int REQUEST_TICKET_WX_AUTO_TOKEN_CHECK = 9;
        protected static final int REQUEST_TICKET_WX_AUTO_TOKEN_REFRESH = 10;
        protected static final int REQUEST_TICKET_WX_AUTO_LOGIN = 11;
        protected static final int REQUEST_TICKET_WX_SCAN_LOGIN = 12;
        protected static final int REQUEST_TICKET_WX_LAUNCHER_CODE_LOGIN = 6;
        protected static final int REQUEST_TICKET_WX_LOCAL_LOGIN = 5;

        public long requestStartTime;
        public WXUserLoginRet tempRet = new WXUserLoginRet();
        public String scope = "";
        public String regChannel = "";
        public String permission = "";
        public int ticket = 0;
        public boolean isCheckRealName = false;
    }

    /**
     * Receives the result of the real-name register page shown for a first or code login. Success
     * marks the request's record as success, saves and reports it; failure builds a new record
     * with flag 3101 carrying only the open id. Either way the game is notified with the original
     * ticket.
     */
    private class RegisterRealNameListenerHandle implements RealNameInnerListener{
        private WXLoginResponseHandler mWXLoginResponseHandler = null;
        public RegisterRealNameListenerHandle(WXLoginResponseHandler handler) {
            mWXLoginResponseHandler = handler;
        }
        @Override
        public void OnRegisterRealNameNotify(BaseRet ret) {
            Logger.d(LOG_TAG, "OnRegisterRealNameNotify:" + ret.toString());
            WXUserLoginRet userRet = null;
            if (ret.ret == 0) {
                userRet = mWXLoginResponseHandler.request.tempRet;
                userRet.ret = 0;
                userRet.flag = 0;
                // Appends to the existing message rather than replacing it, so the server message
                // is kept.
                userRet.msg += "OnRegisterRealNameNotify";
                saveWXUserLoginRetToDB(userRet);
                reportWXLoginEvent(mWXLoginResponseHandler.request.ticket, mWXLoginResponseHandler.request.tempRet, null,
                        mWXLoginResponseHandler.request.requestStartTime, true);
            } else {
                userRet = new WXUserLoginRet();
                userRet.ret = 1;
                userRet.flag = 3101;
                userRet.msg = "RegisterRealName failed," + ret.msg;
                userRet.open_id = mWXLoginResponseHandler.request.tempRet.open_id;
                reportWXLoginEvent(mWXLoginResponseHandler.request.ticket, userRet, null,
                        mWXLoginResponseHandler.request.requestStartTime, true);
            }
            notifyGameLogin(userRet, mWXLoginResponseHandler.request.ticket);
        }

    }
    /**
     * Handles every login-type HTTP response; one instance per LoginRequest, so request.tempRet is
     * the record that gets filled, saved and reported.
     */
    private class WXLoginResponseHandler implements HttpResponseHandler<WXUserLoginResponse> {
        private LoginRequest request;

        public WXLoginResponseHandler(LoginRequest request) {
            this.request = request;
        }

        /**
         * Returns true only for the AUTO token check and refresh tickets when the server flag is
         * one of the four session flags; then the YSDKAutoLogin task, if registered, is asked to
         * run early and the game is not notified. Otherwise a failure with flag 100105 and
         * errorCode set to the server flag is reported, the game is notified, and false is
         * returned.
         */
        private boolean handleHadRegisterRealNameResponse(WXUserLoginResponse response) {

            if (LoginRequest.REQUEST_TICKET_WX_AUTO_TOKEN_CHECK == request.ticket
                    || LoginRequest.REQUEST_TICKET_WX_AUTO_TOKEN_REFRESH == request.ticket) {
                if (100000 == response.flag
                        || 100101 == response.flag
                        || 100102 == response.flag
                        || -65 == response.flag) {
                    BaseTask task = TaskManager.getInstance().getTaskByName("YSDKAutoLogin");
                    if (task != null) {
                        task.letTaskRunEarly();
                    }
                    return true;
                }
            }
            WXUserLoginRet userRet = new WXUserLoginRet();
            userRet.ret = 1;
            userRet.flag = 100105;
            userRet.errorCode = response.flag;
            userRet.msg = response.msg;
            userRet.open_id = response.openid;
            reportWXLoginEvent(request.ticket, userRet, null, request.requestStartTime, true);
            notifyGameLogin(userRet, request.ticket);
            return false;
        }
        /**
         * Flag 1200 path. For code and auth logins the register page is shown and
         * RegisterRealNameListenerHandle finishes the login; for other tickets the record is
         * saved, reported and notified with whatever status parseWXLoginResponse left in it.
         */
        private void handleNotRegisterRealNameResponse(WXUserLoginResponse response) {
            request.tempRet.parseWXLoginResponse(response);
            if (LoginRequest.REQUEST_TICKET_WX_LAUNCHER_CODE_LOGIN == request.ticket
                    || LoginRequest.REQUEST_TICKET_WX_AUTH_LOGIN == request.ticket) {
                RegisterRealNameListenerHandle listenerHandle = new RegisterRealNameListenerHandle(WXLoginResponseHandler.this);
                Logger.d(LOG_TAG, "showRegisterPage");
                RealNameApi.getInstance().showRegisterPage(ePlatform.WX, request.tempRet.open_id, request.tempRet.access_token,
                        request.tempRet.nick_name, listenerHandle);
            } else {//其他状态不显示，直接回调登录成功
                Logger.d(LOG_TAG, "need register real name but not first login:" + request.ticket);
                saveWXUserLoginRetToDB(request.tempRet);
                reportWXLoginEvent(request.ticket, request.tempRet, null, request.requestStartTime, true);
                notifyGameLogin(request.tempRet, request.ticket);
            }
        }

        /**
         * When the anti-addiction check takes the login over (returns true),
         * WxLoginAntiAddictCallback completes it. Otherwise the record is saved before the game is
         * notified, so a listener reading getLoginRecord from OnLoginNotify sees the new tokens.
         */
        private void handleSuccResponse(WXUserLoginResponse response) {
            request.tempRet.parseWXLoginResponse(response);

            if(isNotRefreshToken(request) && AntiAddictionApi.getInstance().checkAntiAddictionLoginRules(
                    response.judgeLoginData, response.visitorLoginData,
                    new WxLoginAntiAddictCallback(request), request.isCheckRealName)) {
                return;
            }
            saveWXUserLoginRetToDB(request.tempRet);
            reportWXLoginEvent(request.ticket, request.tempRet, null, request.requestStartTime, true);
            notifyGameLogin(request.tempRet, request.ticket);
        }

        /**
         * Runs before the response is parsed, so the request dump and the remaining-seconds values
         * describe the tokens that were sent: with expiry 10000 and now 9000 it reports "1000",
         * and a negative number once past. loginType is whatever notifyGameLogin last set on this
         * record object. Any exception is logged and the login flow continues.
         */
        private void reportWxLoginDetailInfo(WXUserLoginResponse response) {
            try {
                Map<String, String> eventData = new HashMap<>();
                eventData.put("wx_login_request", request.tempRet.toString());
                eventData.put("wx_login_response_errcode", String.valueOf(response.flag));
                eventData.put("loginType", String.valueOf(request.tempRet.getLoginType()));
                long unixTimeS = System.currentTimeMillis() / 1000;
                eventData.put("wx_login_atk_expire_second", String.valueOf(request.tempRet.access_token_expire - unixTimeS));
                eventData.put("wx_login_rtk_expire_second", String.valueOf(request.tempRet.refresh_token_expire - unixTimeS));
                LoginEventParams reportParams = null;
                if(sLoginEventParamsMap.containsKey(request.ticket)) {
                    reportParams = sLoginEventParamsMap.get(request.ticket);
                }
                if(reportParams == null) {
                    reportParams = new LoginEventParams(STAT_EVENT_NAME_FRIST_LOGIN, "0", StatConstants.EventType.Default);
                }
                StatHelper.reportEventData(
                        "YSDK_Wx_Login_Response",
                        response.flag,
                        response.msg,
                        2,
                        response.openid,
                        eventData,
                        request.requestStartTime,
                        true,
                        reportParams.loginEventType,
                        "");
            } catch (Exception e) {
                Logger.e(LOG_TAG, e);
            }

        }

        /**
         * Order: detail report, then success handling, or for a failure the 1200 real-name path or
         * handleHadRegisterRealNameResponse. A true return from the latter ends here; otherwise a
         * real-name re-check closes the register window.
         */
        @Override
        public void onResponse(WXUserLoginResponse response) {
            Logger.d(LOG_TAG, "loginType:" + request.ticket);
            Logger.d(LOG_TAG, response.toString());
            reportWxLoginDetailInfo(response);
            Logger.d("YSDK_LOGIN_WX", "wx check token " + response.ret + " , flag " + response.flag);
            if (0 == response.ret) {
                handleSuccResponse(response);
            } else {
                /** 用户还没有实名制*/
                if (1200 == response.flag) {
                    handleNotRegisterRealNameResponse(response);
                } else if (handleHadRegisterRealNameResponse(response)) {
                    return;
                }
                // isCheckRealName is only set by verifyRealnameLoginAsync, so only a failed
                // real-name re-check closes the anti-addiction register window.
                if(request.isCheckRealName) {
                    AntiAddictionApi.getInstance().onRegisterWindowClose();
                }
            }
        }
    }

    /**
     * Bound to looper 0 in init; only the auth-login message is handled and any other code is
     * ignored.
     */
    private class HandlerInUI extends Handler {
        public HandlerInUI(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(@SuppressWarnings("NullableProblems") Message msg) {
            if (msg.what == MSG_UI_USER_WX_AUTH_LOGIN) {
                Logger.d(LOG_TAG, "loginAsync");
                loginAsync();
            }
        }
    }

    /**
     * Bound to looper 1 in init; forwards every message to dealWithHandlerInBGMsg.
     */
    private class HandlerInBG extends Handler {
        public HandlerInBG(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@SuppressWarnings("NullableProblems") Message msg) {
            dealWithHandlerInBGMsg(msg);
        }
    }

    /**
     * Binds a user-info response to its RelationRequest so dealWithWXUserInfoResponse knows the
     * open id and the listener to notify.
     */
    private class WXUserInfoResponseHandler implements HttpResponseHandler<WXUserInfoResponse> {

        private RelationRequest request;

        public WXUserInfoResponseHandler(RelationRequest request) {
            this.request = request;
        }

        @Override
        public void onResponse(WXUserInfoResponse response) {
            dealWithWXUserInfoResponse(response, request);
        }
    }

    /**
     * Per-query state. The ticket constants tag user-info reports with the outcome: remote or
     * local success, local cache miss, unusable local login, or remote failure. openId is only
     * filled when a network query is sent.
     */
    static class RelationRequest {
        private static final int REQUEST_TICKET_WX_USER_REMOTE_SUCC = 0;
        private static final int REQUEST_TICKET_WX_USER_LOCAL_SUCC = 1;
        private static final int REQUEST_TICKET_WX_USER_LOCAL_BAD = 2;
        private static final int REQUEST_TICKET_WX_USER_LOGIN_BAD = 3;
        private static final int REQUEST_TICKET_WX_USER_REMOTE_BAD = 4;

        public long requestStartTime = 0;
        public String openId = "";
        public UserRelationListener listener = null;
    }


}

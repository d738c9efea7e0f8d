/*
 * Runs QQ login and user-info queries for the user layer. Public entry points only post messages
 * to one of two handlers; those handlers run the async steps. Each step either answers at once
 * with a local failure or sends a token-check or user-info request to the server. Login responses
 * pass through QQUserCheckResponesHandler, which may hand control to anti-addiction rules or a
 * real-name registration page before the ticket is cached, saved to the table model, reported to
 * stats and passed to the game's UserListener. init must run before any login or query call,
 * because it creates both handlers.
 */
package com.tencent.ysdk.shell.module.user.impl.qq;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.ysdk.framework.common.BaseRet;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationListener;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.UserToken;
import com.tencent.ysdk.module.user.WakeupRet;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.framework.request.YSDKServer;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.util.CommonUtils;
import com.tencent.ysdk.shell.libware.util.YSDKTextUtils;
import com.tencent.ysdk.shell.module.Module;
import com.tencent.ysdk.shell.module.antiaddiction.AntiAddictionApi;
import com.tencent.ysdk.shell.module.antiaddiction.listener.LoginAntiAddictCallBack;
import com.tencent.ysdk.shell.module.realName.RealNameApi;
import com.tencent.ysdk.shell.module.realName.RealNameInnerListener;
import com.tencent.ysdk.shell.module.share.impl.Tencent;
import com.tencent.ysdk.shell.module.stat.StatConstants;
import com.tencent.ysdk.shell.module.stat.StatHelper;
import com.tencent.ysdk.shell.module.user.impl.UserInnerInterface;
import com.tencent.ysdk.shell.module.user.impl.UserInnerPersonInfo;
import com.tencent.ysdk.shell.module.user.impl.qq.db.QQUserTableModel;
import com.tencent.ysdk.shell.module.user.impl.qq.request.QQQueryUserInfoResponse;
import com.tencent.ysdk.shell.module.user.impl.qq.request.QQQureyUserInfoRequest;
import com.tencent.ysdk.shell.module.user.impl.qq.request.QQUserCheckRequest;
import com.tencent.ysdk.shell.module.user.impl.qq.request.QQUserCheckResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds two shared tickets that every login path reads or replaces: the stored ticket cached in
 * mLocalLoginRet and the wakeup ticket in mLaunchLoginRet.
 */
public class QQUserModule extends Module implements UserInnerInterface {
    public static final String LOG_TAG = "YSDK_USER_QQ";
   	
    /**
     * Message codes for the two handlers. Only MSG_QQ_AUTH_LOGIN goes to the handler on looper 0;
     * every other code goes to the one on looper 1.
     */
    protected static final int MSG_QQ_AUTH_LOGIN = 1;
    protected static final int MSG_QQ_LOCAL_LOGIN = 2;
    protected static final int MSG_QQ_LAUNCH_LOGIN = 3;
    protected static final int MSG_QQ_QUERY_USER = 4;  
    protected static final int MSG_QQ_REALNAME_LOGIN = 5;
    
    /**
     * Fixed loginPlatform value that reportQQLoginEvent writes into every login stat.
     */
    private static final String STAT_LOGIN_PLATFORM_QQ = "qq";
    private static final String EVENT_QQ_FIRST_LOGIN = "YSDK_User_Login_FirstLogin_QQ";
    private static final String EVENT_QQ_LOCAL_LOGIN = "YSDK_User_Login_LocalLogin_QQ";
    private static final String EVENT_QQ_LAUNCHER_LOGIN = "YSDK_User_Login_LauncherLogin_QQ";
    private static final String EVENT_QQ_Timer_LOGIN = "YSDK_User_Login_TimerLogin_QQ";
    /**
     * Event name for every user-info stat sent through reportUserInfoEvent.
     */
    private static final String STAT_EVENT_NAME_QUERY_USER = "YSDK_User_UserInfo_QQ";
    /**
     * Scope passed to Tencent.login when interactive login starts.
     */
    private static final String QQ_LOGIN_SCOPE = "all";
   
    /**
     * Token lifetimes in seconds, given to tickets built from a wakeup intent and counted from the
     * moment handleQQIntent reads the intent.
     */
    private static final int DEFAULT_QQ_ACCESSTOKEN_EXPIRATION = 60*60*24*90; // 90 days - 7776000s
    private static final int DEFAULT_QQ_PATYOKEN_EXPIRATION = 60*60*24*6; // 6 days - 518400s
    
    /**
     * Margins subtracted from expiry times in getQQUserLoginRet. For a ticket built with the
     * defaults above, the access token counts as expired after 7776000 − 86400 = 7689600 s (89
     * days). The pay token counts as expired after 518400 − 43200 = 475200 s (5.5 days).
     */
    private static final int DEFAULT_QQ_ACCESSTOKEN_BUFFER = 60*60*24*1; // 1 day - 86400s
    private static final int DEFAULT_QQ_PAYTOKEN_BUFFER = 60*60*12*1; // 12 hours - 43200s

    private Context mContext = null;
    /**
     * Both handlers are created in init; the entry points assume they are set.
     */
    private Handler mUiHandler = null;
    private Handler mBgHandler = null;
    /**
     * Receives login results and any relation result whose query had no listener of its own.
     */
    private UserListener mUserListener = null;
    /**
     * Cached stored ticket. getQQUserLoginRet fills it lazily from the table model,
     * saveQQUserLoginRetToDB replaces it and logout clears it. Callers share this instance and
     * mutate its ret and flag.
     */
    private QQUserLoginRet mLocalLoginRet = null;
    /**
     * Ticket built from the last wakeup intent by handleQQIntent. launchLoginAsync consumes it,
     * getLaunchRecord returns it and logout clears it.
     */
    private QQUserLoginRet mLaunchLoginRet = null;
    
    public QQUserModule()
    {
        name = "user_qq";
        Logger.d("YSDK_DOCTOR","new QQUserModule");
    }

    /**
     * Carries one login attempt through the check request and every callback after it. ticket
     * selects the login type set by notifyGameLogin and the loginType written by
     * reportQQLoginEvent, and requestStartTime marks the start of the attempt for stats.
     */
    protected class LoginRequest {
        private static final int REQUEST_TICKET_QQ_USER_LOGIN = 0;
        private static final int REQUEST_TICKET_QQ_USER_CHECK_TOKEN = 1;
        private static final int REQUEST_TICKET_QQ_AUTO_LOGIN = 2;
        private static final int REQUEST_TICKET_QQ_WAKEUP_LOGIN = 3;

        public int ticket;
        public long requestStartTime;
        public QQUserLoginRet tempRet;
        /**
         * Set only on the repeat check started by verifyRealnameLoginAsync. It is passed to the
         * anti-addiction rule check, and it makes the response handler close the register window
         * on its non-success paths.
         */
        public boolean isCheckRealName = false;
    }

    /**
     * Handles only the interactive login message; other codes are ignored here.
     */
    private class HandlerInUI extends Handler {
        public HandlerInUI(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case MSG_QQ_AUTH_LOGIN: {
                    authLoginAsync();
                    break;
                }
                default:{

                }
            }
        }
    };

    /**
     * Passes every message to dealWithBGMessage on looper 1's thread.
     */
    private class HandlerInBG extends Handler {
        public HandlerInBG(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            dealWithBGMessage(msg);
        }
    };

    /**
     * msg.obj carries something different for each code: a boxed Boolean for local login, a
     * listener for queries, and a ticket for the real-name re-check.
     */
    private void dealWithBGMessage(Message msg) {
        switch(msg.what){
            case MSG_QQ_LOCAL_LOGIN: {
                // Only a Boolean true selects auto login; false, null or any other object falls
                // through to the ordinary token check.
                if (msg.obj instanceof Boolean && (boolean) msg.obj) {
                    Logger.w(LOG_TAG, "localLoginAsync is auto!!!");
                    autoLoginAsync();
                } else {
                    Logger.w(LOG_TAG, "localLoginAsync is not auto!!!");
                    localLoginAsync();
                }
                break;
            }
            case MSG_QQ_LAUNCH_LOGIN: {
                launchLoginAsync();
                break;
            }
            case MSG_QQ_QUERY_USER: {
                UserRelationListener listener = null;
                // A missing or wrong-typed object becomes a null listener, so the query result
                // goes to mUserListener instead.
                if (msg.obj instanceof UserRelationListener) {
                    listener = (UserRelationListener) msg.obj;
                } else {
                    Logger.w(LOG_TAG, "queryUserInfoAsync listener is null");
                }
                queryUserInfoAsync(listener);
                break;
            }
            case MSG_QQ_REALNAME_LOGIN: {
                // Posted by QQLoginAntiAddictCallback.onRequestLogin. arg1 holds its
                // isNeedAntiAddiction value, and a non-ticket object is dropped silently.
                if (msg.obj instanceof QQUserLoginRet) {
                    verifyRealnameLoginAsync((QQUserLoginRet)msg.obj, msg.arg1);
                }
                break;
            }
            default:{

            }
        }
    }

    /**
     * Repeats the token check for a ticket that already passed once. The repeat uses the
     * first-login ticket with isCheckRealName set, so the response handler applies the
     * anti-addiction rules in real-name mode. The visitor switch on the request comes straight
     * from the message's arg1.
     */
    private void verifyRealnameLoginAsync(QQUserLoginRet tempRet, int isNeedAntiAddiction) {
        if (null != tempRet) {
            LoginRequest tempRequest = new LoginRequest();
            tempRequest.tempRet = tempRet;
            tempRequest.requestStartTime = System.currentTimeMillis();
            // With the first-login ticket, a flag of 1200 in the response opens the registration
            // page, and the login type becomes 0 with stat loginType "1".
            tempRequest.ticket = LoginRequest.REQUEST_TICKET_QQ_USER_LOGIN;
            tempRequest.isCheckRealName = true;
            QQUserCheckResponesHandler handler = new QQUserCheckResponesHandler(tempRequest);
            QQUserCheckRequest request = new QQUserCheckRequest(tempRequest.ticket, tempRet, handler);
            request.setVisitorSwitch(isNeedAntiAddiction);
            YSDKServer.getInstance().doRequest(request);
        }
    }

    @Override
    protected void selfCheck() {
        QQUserModuleSelfCheck.checkSDKConfig();
    }

    @Override
    public void setUserListener(UserListener userListener) {
        Logger.d("YSDK_DOCTOR", "QQ OK-setUserListener");
        mUserListener = userListener;
    }

    @Override
    public void init() {
        Logger.d(LOG_TAG, "QQUserModule init start");
        // Looper 0 backs the handler that starts interactive login, and looper 1 backs the handler
        // for every other async step.
        mUiHandler = new HandlerInUI(YSDKSystem.getInstance().getLooper(0));
        mBgHandler = new HandlerInBG(YSDKSystem.getInstance().getLooper(1));
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(LOG_TAG, "onActivityResult requestCode:" + requestCode);
        Logger.d(LOG_TAG, "onActivityResult resultCode:" + resultCode);
        
        // Reports every result as handled without reading it.
        return true;
    }

    @Override
    public void login() {
        Logger.d("YSDK_DOCTOR","QQ OK-login");
    	// Only queues the request; authLoginAsync runs later on looper 0's thread.
    	Message msg = new Message();
    	msg.what = MSG_QQ_AUTH_LOGIN;
        mUiHandler.sendMessage(msg);
    }

    @Override
    public void loginWithLocalRecord(boolean isAutoLogin) {
        Logger.d("YSDK_DOCTOR","QQ OK-loginWithLocalRecord");
        Message msg = new Message();
        msg.what = MSG_QQ_LOCAL_LOGIN;
        // Autoboxed to Boolean, which dealWithBGMessage checks with instanceof.
        msg.obj = isAutoLogin;
        mBgHandler.sendMessage(msg);
    }

    @Override
    public void loginWithMemory() {
        // Not supported for this platform: nothing is posted, so no listener call follows.
        Logger.d("YSDK_DOCTOR","QQ not support this kind of login");
    }

    @Override
    public void loginWithLaunchRecord() {
        Logger.d("YSDK_DOCTOR","QQ OK-loginWithLaunchRecord");
    	Message msg = new Message();
        msg.what = MSG_QQ_LAUNCH_LOGIN;
        mBgHandler.sendMessage(msg);
    }

    @Override
    public void queryUserInfo(UserRelationListener listener) {
        Logger.d(LOG_TAG, "QQ OK-queryUserInfo");
    	// obtainMessage takes a pooled Message that already has the target code set.
    	Message msg = mBgHandler.obtainMessage(MSG_QQ_QUERY_USER);
        msg.obj = listener;
        mBgHandler.sendMessage(msg);
    }

    @Override
    public UserLoginRet getLoginRecord() {
        Logger.d(LOG_TAG, "QQ OK-getLoginRecord");
        // Goes through getQQUserLoginRet, so ret and flag reflect the current time, and the result
        // carries both tokens in its token list.
        return qqUserLoginRet2UserLoginRet(getQQUserLoginRet());
    }

    @Override
    public UserLoginRet getLaunchRecord() {
        // Returns the wakeup ticket object itself, without the token list that
        // qqUserLoginRet2UserLoginRet builds.
        return mLaunchLoginRet;
    }

    @Override
    public void logout() {
        Logger.d("YSDK_DOCTOR","QQ OK-logout");
        // Clears the stored tickets before the caches, so the next getQQUserLoginRet reads the
        // emptied table.
        int userNum = QQUserTableModel.clearUserLoginRet();
        mLocalLoginRet = null;
        mLaunchLoginRet = null;
        Logger.d(LOG_TAG, "logout userNum:" + userNum);
    }

    @Override
    public Object getPlatformObject() {
        return null;
    }

    @Override
    public WakeupRet handleIntent(Intent intent) {
        Logger.d("YSDK_DOCTOR", "QQ handleIntent");
        // A null intent, missing extras or an unmatched intent all yield null, and the wakeup
        // ticket stays unchanged.
        if(intent == null){
            return null;
        }

        Bundle bundle = intent.getExtras();
        if(bundle == null){
            return null;
        }
        // Falls back to the "platform" extra only when "platformId" is empty.
        String state = bundle.getString("platformId");
        if(YSDKTextUtils.ckIsEmpty(state))
            state = bundle.getString("platform");
        
        // An intent counts as a QQ wakeup either through the "qq_m" marker or, failing that,
        // through a non-empty current_uin.
        if("qq_m".equals(state)) {
            return handleQQIntent(intent);
        }

        // 处理QQ登录带回来的值
        String current_uin = bundle.getString("current_uin");
        if(!YSDKTextUtils.ckIsEmpty(current_uin)) {
            return handleQQIntent(intent);
        }

        return null;
    }

    /**
     * Builds two results from the same extras: a WakeupRet returned to the caller, and a
     * QQUserLoginRet kept for loginWithLaunchRecord. The ticket gets ret 0 only when both atoken
     * and ptoken are non-empty; otherwise ret is not set here.
     */
    private WakeupRet handleQQIntent(Intent intent){
        Bundle bundle = intent.getExtras();
        WakeupRet ret = null;

        String openId = bundle.getString("openid");
        if(YSDKTextUtils.ckIsEmpty(openId)) {
        	// 没有 openid 时使用 current_uin
            openId = bundle.getString("current_uin");
        }

        ret = new WakeupRet();
        ret.platform = 1;
        ret.open_id = openId;
        // ext_info keeps every extra from the bundle, not only the ones read here.
        ret.ext_info = CommonUtils.bundleToVector(bundle);
    	
        QQUserLoginRet tempRet = new QQUserLoginRet();
        tempRet.platform = 1;
        tempRet.open_id = openId;
        
        String atoken = bundle.getString("atoken");
        String ptoken = bundle.getString("ptoken");
        if(!YSDKTextUtils.ckIsEmpty(atoken) && !YSDKTextUtils.ckIsEmpty(ptoken)) {
            // Expiry fields are in seconds, matching the check in getQQUserLoginRet.
            long nowTimeS = System.currentTimeMillis()/1000;
            
        	tempRet.flag = 103002;
        	tempRet.access_token = atoken;
        	// Example: with nowTimeS = 1000, the access token expires at 7777000 and the pay token
        	// at 519400.
        	tempRet.access_token_expire = nowTimeS + DEFAULT_QQ_ACCESSTOKEN_EXPIRATION;
            tempRet.pay_token = ptoken;
            tempRet.pay_token_expire = nowTimeS + DEFAULT_QQ_PATYOKEN_EXPIRATION;
            tempRet.ret = 0;
            tempRet.flag = 0;
        }

        String pfKey = bundle.getString("pfKey");
        if(!YSDKTextUtils.ckIsEmpty(pfKey)) {
            // An empty pfKey leaves pf_key as the new ticket's default.
            tempRet.pf_key = pfKey;
        }

        // Replaces any earlier wakeup ticket with this one, whether or not it has tokens.
        mLaunchLoginRet = tempRet;
    	
        return ret;
    }

    /**
     * Works like localLoginAsync but with the auto-login ticket. The response handler then skips
     * the anti-addiction rules and stays silent on network-class errors, and the login type
     * becomes 2.
     */
    private void autoLoginAsync() {
        Logger.d("autoLoginAsync");
        //获取存储的最新的票据
        QQUserLoginRet tempRet = getQQUserLoginRet();

        // ret is 0 only when getQQUserLoginRet found both tokens outside their margins, so a
        // ticket that is nearly expired never reaches the server.
        if (tempRet != null && tempRet.ret == 0) {
            LoginRequest tempRequest = new LoginRequest();
            tempRequest.tempRet = tempRet;
            tempRequest.requestStartTime = System.currentTimeMillis();
            tempRequest.ticket = LoginRequest.REQUEST_TICKET_QQ_AUTO_LOGIN;
            QQUserCheckResponesHandler handler = new QQUserCheckResponesHandler(tempRequest);
            QQUserCheckRequest request = new QQUserCheckRequest(tempRequest.ticket, tempRet, handler);
            YSDKServer.getInstance().doRequest(request);
        } else {
            // The failure path notifies and reports a freshly built result; the cached ticket is
            // not changed.
            QQUserLoginRet ret = new QQUserLoginRet();	
            ret.platform = 1;
            ret.ret =  1;
            ret.flag =  3100;
            ret.msg = "qq local token invalid";
            notifyGameLogin(ret, LoginRequest.REQUEST_TICKET_QQ_AUTO_LOGIN);
            reportQQLoginEvent(LoginRequest.REQUEST_TICKET_QQ_AUTO_LOGIN,
                    ret, null, System.currentTimeMillis());
        }
    }

    private void authLoginAsync() {
        // QQ answers with the wakeup intent that handleIntent reads.
        new Tencent(YSDKSystem.getInstance().getQQAppId()).login(YSDKSystem.getInstance().getActivity(), QQ_LOGIN_SCOPE);
    }

    private void setLoginInfoToOpenSDK(String oppenId, String accessToken, long accessTokenExpire)
    {
    }

    /**
     * Checks the stored ticket with the server under the token-check ticket. The login type
     * becomes 1 and the stat loginType "2", and a flag of 1200 is accepted without opening the
     * registration page.
     */
    private void localLoginAsync() {
        Logger.d("localLoginAsync");
        //获取存储的最新的票据
        QQUserLoginRet tempRet = getQQUserLoginRet();
        
        if (tempRet != null && tempRet.ret == 0) {
            LoginRequest tempRequest = new LoginRequest();
            tempRequest.tempRet = tempRet;
            tempRequest.requestStartTime = System.currentTimeMillis();
            tempRequest.ticket = LoginRequest.REQUEST_TICKET_QQ_USER_CHECK_TOKEN;
            QQUserCheckResponesHandler handler = new QQUserCheckResponesHandler(tempRequest);
            QQUserCheckRequest request = new QQUserCheckRequest(tempRequest.ticket, tempRet, handler);
            YSDKServer.getInstance().doRequest(request);
        } else {
            QQUserLoginRet ret = new QQUserLoginRet();	
            ret.platform = 1;
            ret.ret =  1;
            ret.flag =  3100;
            ret.msg = "qq local token invalid";
            notifyGameLogin(ret, LoginRequest.REQUEST_TICKET_QQ_USER_CHECK_TOKEN);
            reportQQLoginEvent(LoginRequest.REQUEST_TICKET_QQ_USER_CHECK_TOKEN,
                    ret, null, System.currentTimeMillis());
        }
    }

    /**
     * handleQQIntent always sets platform 1, so a valid wakeup ticket always leads to
     * loginWithQQLaunchRecord.
     */
    private void launchLoginAsync() {
        if (mLaunchLoginRet != null && mLaunchLoginRet.ret == 0) {
            if (mLaunchLoginRet.platform == 1) {
                loginWithQQLaunchRecord(mLaunchLoginRet);
            }
        } else {
            QQUserLoginRet ret = new QQUserLoginRet();
            ret.platform = 1;

            ret.ret = 1;
            ret.flag = 3100;
            // Also reached when no wakeup intent has been handled since start or logout.
            ret.msg = "qq launch token invalid";
            notifyGameLogin(ret, LoginRequest.REQUEST_TICKET_QQ_WAKEUP_LOGIN);
            reportQQLoginEvent(LoginRequest.REQUEST_TICKET_QQ_WAKEUP_LOGIN,
                    ret, null, System.currentTimeMillis());
        }
    }

    /**
     * Sends the wakeup ticket to the same check request. Login type 0, stat loginType "4", and a
     * flag of 1200 opens the registration page as interactive login does.
     */
    private void loginWithQQLaunchRecord(QQUserLoginRet tempRet) {
        LoginRequest tempRequest = new LoginRequest();
        tempRequest.tempRet = tempRet;
        tempRequest.requestStartTime = System.currentTimeMillis();
        tempRequest.ticket = LoginRequest.REQUEST_TICKET_QQ_WAKEUP_LOGIN;
        QQUserCheckResponesHandler handler = new QQUserCheckResponesHandler(tempRequest);
        QQUserCheckRequest request = new QQUserCheckRequest(tempRequest.ticket, tempRet, handler);
        YSDKServer.getInstance().doRequest(request);
    }

    /**
     * Reads the table only while the cache is empty, then re-stamps ret and flag on the cached
     * object against the current time on every call. The access token is checked first, so a
     * ticket with both tokens expired gets flag 101001.
     */
    private QQUserLoginRet getQQUserLoginRet() {
        Logger.d(LOG_TAG, "getQQUserLoginRet");
        if (mLocalLoginRet == null) {
            mLocalLoginRet = readLastQQUserLoginRetFormDB();
        }
        
        long nowTimeS = System.currentTimeMillis()/1000;
        // Example: with access_token_expire = 1000000, the ticket turns invalid once nowTimeS
        // exceeds 1000000 − 86400 = 913600.
        if (nowTimeS > (mLocalLoginRet.access_token_expire - DEFAULT_QQ_ACCESSTOKEN_BUFFER)) {
            mLocalLoginRet.ret =  1;
            mLocalLoginRet.flag =  101001;
        } else if (nowTimeS > ( mLocalLoginRet.pay_token_expire - DEFAULT_QQ_PAYTOKEN_BUFFER)) {
            mLocalLoginRet.ret =  1;
            mLocalLoginRet.flag =  101002;
        } else {
            mLocalLoginRet.ret = 0;
            mLocalLoginRet.flag = 0;
        }

        Logger.d(LOG_TAG, "getQQUserLoginRet：" + mLocalLoginRet.flag);
        return mLocalLoginRet;
    }

    /**
     * Needs a currently valid stored ticket. Without one it answers at once with a failed relation
     * result. With one, it sends a user-info request using the ticket's open id and access token.
     */
    private void queryUserInfoAsync(UserRelationListener listener) {
        Logger.d("queryUserInfoAsync");
        QQUserLoginRet tempRet = getQQUserLoginRet();
        
        if (tempRet == null || tempRet.ret != 0) {
            UserRelationRet ret = new UserRelationRet();
            ret.info_type = 1;
            ret.platform = 1;
            ret.ret = 1;
            ret.flag = 3100;
            // A per-call listener takes precedence; only without one does mUserListener get the
            // result.
            if (listener != null) {
                Logger.d("notify relation to :" + listener.toString());
                listener.OnRelationNotify(ret);
            } else {
                notifyGameRelation(ret);
            }

            reportUserInfoEvent(RelationRequest.REQUEST_TICKET_QQ_USER_LOGIN_BAD,
                    ret.flag, ret.msg, tempRet.open_id,
                    null, System.currentTimeMillis());
        }
        else {
            // Returns the same cached instance, re-checked against the clock.
            QQUserLoginRet local = getQQUserLoginRet();
            RelationRequest tempRequest = new RelationRequest();
            tempRequest.requestStartTime = System.currentTimeMillis();
            // The open id is copied into the request, so the reports and cache lookup in the
            // response handler use the value from send time.
            tempRequest.openId = local.open_id;
            tempRequest.listener = listener;
            
            QQQureyUserInfoResponesHandler handler = new QQQureyUserInfoResponesHandler(tempRequest);
            QQQureyUserInfoRequest request = new QQQureyUserInfoRequest(local.open_id,
                    local.access_token, handler);
            YSDKServer.getInstance().doRequest(request);
        }
    }
    
    /**
     * A null ret is replaced by a failure result with flag 1002. The ticket sets the login type:
     * user login and wakeup both 0, token check 1, auto 2. Any other ticket leaves the type
     * unchanged. Nothing is sent while no listener is set.
     */
    private void notifyGameLogin(QQUserLoginRet ret, int ticket) {
        if (ret == null) {
            ret = new QQUserLoginRet();
            ret.ret = 1;
            ret.flag =  1002;
            ret.msg = "notify game login ret is null";
        }

        switch (ticket) {
            case LoginRequest.REQUEST_TICKET_QQ_USER_LOGIN:
                ret.setLoginType(0);
                break;

            case LoginRequest.REQUEST_TICKET_QQ_USER_CHECK_TOKEN:
                ret.setLoginType(1);
                break;

            case LoginRequest.REQUEST_TICKET_QQ_AUTO_LOGIN:
                ret.setLoginType(2);
                break;

            case LoginRequest.REQUEST_TICKET_QQ_WAKEUP_LOGIN:
                ret.setLoginType(0);
                break;
        }

        if (mUserListener != null && ret != null) {
            UserLoginRet loginRet = qqUserLoginRet2UserLoginRet(ret);
            mUserListener.OnLoginNotify(loginRet);
        }
    }

    private void notifyGameRelation(UserRelationRet ret) {
        if (mUserListener != null && ret != null) {
            mUserListener.OnRelationNotify(ret);
        }
    }
    
    /**
     * For a non-null input it appends exactly two tokens, type 1 for the access token and type 2
     * for the pay token, copying each value and expiration. For a null input only platform is set
     * here.
     */
    private UserLoginRet qqUserLoginRet2UserLoginRet(QQUserLoginRet ret) {
        Logger.d(LOG_TAG, "QQUserLoginRet2UserLoginRet");
        UserLoginRet loginRet = new UserLoginRet(ret);
        loginRet.platform = 1;
        
        if (ret != null) {
            UserToken token = null;
            //access_token
            token = new UserToken();
            token.type = 1;
            token.value = ret.access_token;
            token.expiration = ret.access_token_expire;
            loginRet.token.add(token);
            
            //pay_token
            token = new UserToken();
            token.type = 2;
            token.value = ret.pay_token;
            token.expiration = ret.pay_token_expire;
            loginRet.token.add(token);
        }
        
        return loginRet;
    }

    /**
     * Only interactive login is reported as a Click event. Tickets 0 to 3 map to loginType "1" to
     * "4", and any other ticket to "0". The event is reported as success when flag is 0 and as
     * failure otherwise.
     */
    private void reportQQLoginEvent(int ticket, QQUserLoginRet userRet,
                                    Map<String, String> requestParam, long requestStartTime) {
        Logger.d("reportQQLogin");
        StatConstants.EventType eventType = StatConstants.EventType.Default;
        String eventName;
        String loginType;
        switch(ticket) {
            case LoginRequest.REQUEST_TICKET_QQ_USER_LOGIN :
                eventType = StatConstants.EventType.Click;
                loginType = "1";
                break;
            case LoginRequest.REQUEST_TICKET_QQ_USER_CHECK_TOKEN :
                loginType = "2";
                break;
            case LoginRequest.REQUEST_TICKET_QQ_AUTO_LOGIN :
                loginType = "3";
                break;
            case LoginRequest.REQUEST_TICKET_QQ_WAKEUP_LOGIN :
                loginType = "4";
                break;
            default:
                loginType = "0";
        }

        Map<String, String> extendInfo;
        if (requestParam != null) {
            // The caller's map is filled in place, and an isFirst it already holds is overwritten
            // below with the ticket's user type.
            extendInfo = requestParam;
        } else {
            extendInfo = new HashMap<>();
        }

        // If filling a field throws, the stack trace is printed and the event is still reported
        // with the fields added so far.
        try {
            extendInfo.put("ticket", "" + ticket);
            extendInfo.put("isFirst", String.valueOf(userRet.getUserType()));
            extendInfo.put("channel", YSDKSystem.getInstance().getChannelId());
            extendInfo.put("regChannel", userRet.getRegChannel());
            extendInfo.put("offerid", YSDKSystem.getInstance().getOfferId());
            extendInfo.put("loginType", loginType);
            extendInfo.put("loginPlatform", STAT_LOGIN_PLATFORM_QQ);
            extendInfo.put("loginErrorCode", String.valueOf(userRet.flag));
            extendInfo.put("loginResponseErrorCode", String.valueOf(userRet.errorCode));
            extendInfo.put("loginIsVisitor", AntiAddictionApi.getInstance().isVisitorState() ? "1" : "0");
            Logger.d("loginIsVisitor" + (AntiAddictionApi.getInstance().isVisitorState() ? "1" : "0"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (userRet.flag == 0) {
            eventName = "YSDK_User_Login_Success";
            StatHelper.reportEventData(eventName, userRet.flag, userRet.msg, userRet.platform, userRet.open_id,
                    extendInfo, requestStartTime, true, eventType,
                    "");
        } else {
            eventName = "YSDK_User_Login_Fail";
            StatHelper.reportEventData(eventName, userRet.flag, userRet.msg, userRet.platform, userRet.open_id,
                    extendInfo, requestStartTime, true, eventType,
                    "");

        }
    }

    /**
     * Here ticket is one of the RelationRequest outcome codes, not a login ticket, and it is added
     * to the caller's map or to a new one.
     */
    private void reportUserInfoEvent(int ticket, int flag, String msg, String openId,
                                     Map<String, String> requestParam, long requestStartTime) {
        Map<String, String> extendInfo;
        if (requestParam != null) {
            extendInfo = requestParam;
        } else {
            extendInfo = new HashMap<>();
        }

        extendInfo.put("ticket", "" + ticket);


        StatHelper.reportApiEventWithDeviceInfo(
                STAT_EVENT_NAME_QUERY_USER, flag, msg,
                1, openId, extendInfo, requestStartTime, true);
    }

    private QQUserLoginRet readLastQQUserLoginRetFormDB(){
        Logger.d(LOG_TAG, "read Last QQUserLoginRet Form DB");
        return QQUserTableModel.readLastUserLoginRet();
    }
   
    private void saveQQUserLoginRetToDB(QQUserLoginRet userLoginRet){
        Logger.d(LOG_TAG, "save QQUserLoginRet To DB");
        // The cache is updated before the write, so later getQQUserLoginRet calls see the new
        // ticket without reading the table.
        mLocalLoginRet = userLoginRet;
        QQUserTableModel.saveUserLoginRet(userLoginRet);
    }

    /**
     * Handles three outcomes. ret 0 goes through the anti-addiction rules, except for auto login,
     * then the ticket is reported, saved and notified. Flag 1200 goes to real-name handling.
     * Anything else becomes a failure with flag 100105 and the server flag in errorCode, unless an
     * auto login hit a network-class flag.
     */
    private class QQUserCheckResponesHandler implements HttpResponseHandler<QQUserCheckResponse> {
        private LoginRequest request;
        public QQUserCheckResponesHandler(LoginRequest request) {
            this.request = request;
        }

        @Override
        public void onResponse(QQUserCheckResponse response) {
            if(response.ret == 0){
                // The response is merged into the ticket before the rule check, so the callbacks
                // work with the updated ticket.
                request.tempRet.parseQQLoginResponse(response);
                Map<String, String> requestParam = new HashMap<>();
                requestParam.put("isFirst", String.valueOf(response.first));
                // 自动登录不计算防沉迷规则，其余 qq需要实名认证 计算防沉迷登录规则
                if (request.ticket != LoginRequest.REQUEST_TICKET_QQ_AUTO_LOGIN
                        && AntiAddictionApi.getInstance().checkAntiAddictionLoginRules(
                        response.judgeLoginData, response.visitorLoginData,
                        new QQLoginAntiAddictCallback(request, requestParam), request.isCheckRealName)) return;

                // Steps for an accepted login: report stats, then save to cache and table, then
                // notify the game.
                reportQQLoginEvent(request.ticket, request.tempRet, requestParam, request.requestStartTime);
                setLoginInfoToOpenSDK(request.tempRet.open_id, request.tempRet.access_token,
                        request.tempRet.access_token_expire);
                saveQQUserLoginRetToDB(request.tempRet);
                notifyGameLogin(request.tempRet, request.ticket);
                return;

            } else if (1200 == response.flag){
                handleNotRegisterRealName(response);
            } else {
                // For the auto-login network errors, the game gets no login notification, and no
                // stat is sent.
                if (isNotNeedNotifyUser(response)) return;
                QQUserLoginRet ret = new QQUserLoginRet();
                ret.ret = 1;
                ret.flag = 100105;
                ret.errorCode = response.flag;
                ret.msg = response.msg;
                ret.open_id = request.tempRet.open_id;
                notifyGameLogin(ret, request.ticket);
                reportQQLoginEvent(request.ticket, ret, null, request.requestStartTime);
            }

            // Reached only from the 1200 and failure branches, because success returns earlier.
            if (request.isCheckRealName) AntiAddictionApi.getInstance().onRegisterWindowClose();

        }

        /**
         * Only auto login is silenced, and only for the four flags also treated as network errors
         * in the user-info handler.
         */
        private boolean isNotNeedNotifyUser(QQUserCheckResponse response) {
            // 自动登录时网络类错误不通知用户
            return (request.ticket == LoginRequest.REQUEST_TICKET_QQ_AUTO_LOGIN)
                    && (100000 == response.flag || 100101 == response.flag
                    || 100102 == response.flag || -65 == response.flag);
        }

        /**
         * Only interactive and wakeup logins open the registration page, and its result arrives in
         * RegisterRealNameListenerHandle. Token-check and auto logins are saved and notified with
         * the parsed ticket as it stands.
         */
        private void handleNotRegisterRealName(QQUserCheckResponse response) {
            request.tempRet.parseQQLoginResponse(response);
            if(request.ticket == LoginRequest.REQUEST_TICKET_QQ_USER_LOGIN ||
                    LoginRequest.REQUEST_TICKET_QQ_WAKEUP_LOGIN == request.ticket){
                // Keeps this handler so the listener can reach the same LoginRequest and ticket
                // later.
                RegisterRealNameListenerHandle listener = new RegisterRealNameListenerHandle(QQUserCheckResponesHandler.this);
                Logger.d(LOG_TAG, "showRegisterPage");
                RealNameApi.getInstance().showRegisterPage(ePlatform.QQ, request.tempRet.open_id, request.tempRet.access_token,
                        request.tempRet.nick_name, listener);
            }
            else {
                Logger.d(LOG_TAG, "need register real name but not first login:"+request.ticket);
                setLoginInfoToOpenSDK(request.tempRet.open_id, request.tempRet.access_token,
                        request.tempRet.access_token_expire);
                saveQQUserLoginRetToDB(request.tempRet);
                notifyGameLogin(request.tempRet, request.ticket);
                Map<String, String> requestParam = new HashMap<>();
                requestParam.put("isFirst", String.valueOf(response.first));
                reportQQLoginEvent(request.ticket, request.tempRet, requestParam, request.requestStartTime);
            }
        }
    }

    /**
     * On success it sets the pending ticket's ret and flag to 0, appends a marker to msg, then
     * saves and reports it. On failure it builds a new result with flag 3101 that carries only the
     * open id and leaves the stored ticket alone. Both cases end in one notifyGameLogin call.
     */
    private class RegisterRealNameListenerHandle implements RealNameInnerListener {

        private QQUserCheckResponesHandler mQQLoginResponseHandler = null;

        public RegisterRealNameListenerHandle(QQUserCheckResponesHandler responseHandler) {
            mQQLoginResponseHandler = responseHandler;
        }

        @Override
        public void OnRegisterRealNameNotify(BaseRet ret) {
            Logger.d(LOG_TAG, "OnRegisterRealNameNotify:" + ret.toString());
            QQUserLoginRet tempRet;
            if (0 == ret.ret) {
                mQQLoginResponseHandler.request.tempRet.ret = 0;
                mQQLoginResponseHandler.request.tempRet.flag = 0;
                mQQLoginResponseHandler.request.tempRet.msg += "OnRegisterRealNameNotify";
                saveQQUserLoginRetToDB(mQQLoginResponseHandler.request.tempRet);
                setLoginInfoToOpenSDK(mQQLoginResponseHandler.request.tempRet.open_id,
                        mQQLoginResponseHandler.request.tempRet.access_token,
                        mQQLoginResponseHandler.request.tempRet.access_token_expire);
                reportQQLoginEvent(mQQLoginResponseHandler.request.ticket, mQQLoginResponseHandler.request.tempRet,
                        null, mQQLoginResponseHandler.request.requestStartTime);
                tempRet = mQQLoginResponseHandler.request.tempRet;
            } else {
                tempRet = new QQUserLoginRet();
                tempRet.ret =  1;
                tempRet.flag =  3101;
                // The message from the registration result is appended so the game can see why it
                // failed.
                tempRet.msg = "RegisterRealName failed," + ret.msg;
                tempRet.open_id = mQQLoginResponseHandler.request.tempRet.open_id;
                reportQQLoginEvent(mQQLoginResponseHandler.request.ticket, tempRet,
                        null, mQQLoginResponseHandler.request.requestStartTime);
            }
            notifyGameLogin(tempRet, mQQLoginResponseHandler.request.ticket);
        }
    }

    /**
     * Builds one UserRelationRet per response. Remote success needs non-null info. Network-class
     * flags fall back to the person record cached for the open id. Any other failure gets flag
     * 100105.
     */
    private class QQQureyUserInfoResponesHandler implements HttpResponseHandler<QQQueryUserInfoResponse> {
        private RelationRequest request;
        public QQQureyUserInfoResponesHandler(RelationRequest request) {
            this.request = request;
        }

        @Override
        public void onResponse(QQQueryUserInfoResponse response) {
            UserRelationRet ret = new UserRelationRet();
            ret.info_type = 1;
            ret.platform = 1;

            if(response.ret == 0){
                UserInnerPersonInfo personInfo = response.info;
                // A success response without info is still reported as a remote failure, with flag
                // 3201.
                if(personInfo == null){
                    ret.ret = 1;
                    ret.flag = 3201;
                    ret.msg = response.toString();
                    reportUserInfoEvent(RelationRequest.REQUEST_TICKET_QQ_USER_REMOTE_BAD,
                            ret.flag, ret.msg, request.openId, null, request.requestStartTime);
                } else {
                    ret.ret = 0;
                    ret.flag = 0;
                    ret.msg = "qq query user info succ!";
                    ret.persons.add(personInfo);
                    reportUserInfoEvent(RelationRequest.REQUEST_TICKET_QQ_USER_REMOTE_SUCC,
                            ret.flag, ret.msg, request.openId, null, request.requestStartTime);
                }
            } else if (100000 == response.flag || 100101 == response.flag
                    || 100102 == response.flag || -65 == response.flag) {
                // 网络类错误时读取本地缓存
                PersonInfo personInfo = QQUserTableModel.readPersonInfoByOpenId(request.openId);
                // A cached record counts only if its openId is non-empty.
                if(personInfo == null || YSDKTextUtils.ckIsEmpty(personInfo.openId)){
                    ret.ret = 1;
                    ret.flag = 100105;
                    ret.msg = "qq query user info from local cache failed!" + response.toString();
                    reportUserInfoEvent(RelationRequest.REQUEST_TICKET_QQ_USER_LOCAL_BAD,
                            ret.flag, ret.msg, request.openId, null,
                            request.requestStartTime);
                } else{
                    ret.ret = 0;
                    ret.flag = 0;
                    ret.msg = "qq query user info succ from local cache!";
                    ret.persons.add(personInfo);
                    reportUserInfoEvent(RelationRequest.REQUEST_TICKET_QQ_USER_LOCAL_SUCC,
                            ret.flag, ret.msg, request.openId, null,
                            request.requestStartTime);
                }
            } else {
                ret.ret = 1;
                ret.flag = 100105;
                ret.msg = response.toString();
                reportUserInfoEvent(RelationRequest.REQUEST_TICKET_QQ_USER_REMOTE_BAD,
                        ret.flag, ret.msg, request.openId, null, request.requestStartTime);
            }

            // A per-call listener takes precedence over mUserListener, as in queryUserInfoAsync.
            if(request.listener != null) {
                Logger.d("notify relation to :" + request.listener.toString());
                request.listener.OnRelationNotify(ret);
            } else {
                notifyGameRelation(ret);
            }
        }
    }

    /**
     * Finishes a login that the anti-addiction rules took over. onExecuteInstruction and
     * onVisitorLogin complete it as a success; the visitor case first sets ret and flag to 0.
     * onRequestLogin starts the re-check on looper 1. The two real-name outcomes notify with flag
     * 3103 or 3101 without saving. requestParam carries the original response's isFirst into each
     * report.
     */
    private class QQLoginAntiAddictCallback implements LoginAntiAddictCallBack {
        private LoginRequest request;
        private Map<String, String> requestParam;

        public QQLoginAntiAddictCallback(LoginRequest request, Map<String, String> requestParam) {
            this.request = request;
            this.requestParam = requestParam;
        }

        @Override
        public void onExecuteInstruction(AntiAddictRet antiAddictRet) {
            setLoginInfoToOpenSDK(request.tempRet.open_id, request.tempRet.access_token,
                    request.tempRet.access_token_expire);
            saveQQUserLoginRetToDB(request.tempRet);
            // Notifies before reporting here, which is the reverse of the order used in
            // onResponse.
            notifyGameLogin(request.tempRet, request.ticket);
            reportQQLoginEvent(request.ticket, request.tempRet,
                    requestParam, request.requestStartTime);
        }

        @Override
        public void onRequestLogin(int isNeedAntiAddiction) {
            Message msg = new Message();
            msg.what = MSG_QQ_REALNAME_LOGIN;
            msg.arg1 = isNeedAntiAddiction;
            // Posts the same ticket object, so the re-check updates this ticket in place.
            msg.obj = request.tempRet;
            mBgHandler.sendMessage(msg);
        }

        @Override
        public void onVisitorLogin() {
            QQUserLoginRet tempRet = request.tempRet;
            tempRet.ret = 0;
            tempRet.flag = 0;
            tempRet.msg = "visitor login";
            setLoginInfoToOpenSDK(tempRet.open_id, tempRet.access_token,
                    tempRet.access_token_expire);
            saveQQUserLoginRetToDB(request.tempRet);
            notifyGameLogin(request.tempRet, request.ticket);
            reportQQLoginEvent(request.ticket, request.tempRet,
                    requestParam, request.requestStartTime);
        }

        @Override
        public void onRegisterRealName() {
            QQUserLoginRet tempRet = request.tempRet;
            // The ticket is marked failed but is not saved, so the stored ticket stays as it was.
            tempRet.ret = 1;
            tempRet.flag = 3103;
            tempRet.msg = "user need register realname";
            notifyGameLogin(tempRet, request.ticket);
            reportQQLoginEvent(request.ticket, tempRet,
                    requestParam, request.requestStartTime);
        }

        @Override
        public void onRealNameCheckFailed() {
            QQUserLoginRet tempRet = request.tempRet;
            tempRet.ret = 1;
            // Same as onRegisterRealName except for the flag and message.
            tempRet.flag = 3101;
            tempRet.msg = "user not register realname";
            notifyGameLogin(tempRet, request.ticket);
            reportQQLoginEvent(request.ticket, tempRet, requestParam, request.requestStartTime);
        }
    }

    /**
     * Holds the state of one user-info query. The constants are outcome codes sent as the ticket
     * field of the user-info stat, not request kinds.
     */
    private class RelationRequest {
        private static final int REQUEST_TICKET_QQ_USER_LOGIN_BAD = 3;
        private static final int REQUEST_TICKET_QQ_USER_REMOTE_BAD = 4;
        private static final int REQUEST_TICKET_QQ_USER_LOCAL_BAD = 2;
        private static final int REQUEST_TICKET_QQ_USER_LOCAL_SUCC = 1;
        private static final int REQUEST_TICKET_QQ_USER_REMOTE_SUCC = 0;

        public long requestStartTime = 0;
        /**
         * Empty until queryUserInfoAsync sets it from the ticket used to build the request.
         */
        public String openId = "";
        /**
         * Null means the result goes to mUserListener.
         */
        public UserRelationListener listener = null;
    }

}

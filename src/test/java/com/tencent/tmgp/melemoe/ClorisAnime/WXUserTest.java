/*
 * Tests the WX user module through a login in which the test plays the WX app, reading its request
 * and answering through YSDKWXEntryActivity. Results reach the listener, which appends them to
 * logins and infos. nextLogin and query read those lists from an index, so each step looks only at
 * the notifications it caused. restarted builds a fresh module that sees only the saved database
 * record, and expireIn edits that record to place the token expiries.
 */
package com.tencent.tmgp.melemoe.ClorisAnime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.tencent.tmgp.melemoe.ClorisAnime.stub.BackendServer;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;
import com.tencent.ysdk.module.user.impl.wx.YSDKWXEntryActivity;
import com.tencent.ysdk.shell.framework.request.YSDKServer;
import com.tencent.ysdk.shell.module.ModuleManager;
import com.tencent.ysdk.shell.module.user.UserApi;
import com.tencent.ysdk.shell.module.user.impl.UserDBHelper;
import com.tencent.ysdk.shell.module.user.impl.wx.WXUserModule;
import com.tencent.ysdk.shell.module.user.impl.wx.request.WXUserInfoRequest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** WX login through WeChat, local/timer login and refresh, user info, record, logout. */
public class WXUserTest extends AppTestBase {
    /**
     * These lists are appended from callbacks while await polls their size, hence the
     * copy-on-write lists.
     */
    private final List<UserLoginRet> logins = new CopyOnWriteArrayList<>();
    private final List<UserRelationRet> infos = new CopyOnWriteArrayList<>();
    private final UserListener listener = new UserListener() {
        @Override public void OnLoginNotify(UserLoginRet ret) { logins.add(ret); }
        @Override public void OnWakeupNotify(WakeupRet ret) { }
        @Override public void OnRelationNotify(UserRelationRet ret) { infos.add(ret); }
    };

    /** Logs in through WeChat, played by reading its request and answering as it does. */
    private UserLoginRet wxLogin() {
        startApp();
        UserApi.getInstance().setUserListener(listener);
        UserApi.getInstance().login(ePlatform.WX);
        idle();
        // The login hands WX a request carrying the app id and a userinfo scope.
        Intent req = nextStartedActivity();
        assertEquals("com.tencent.mm", req.getPackage());
        assertEquals("wx00000000000000001", req.getStringExtra("wx_app_id"));
        assertTrue(req.getStringExtra("wx_scope").contains("snsapi_userinfo"));
        // The answer echoes the request's transaction so the module accepts it, and supplies
        // code-1 with an empty openId.
        Intent answer = new Intent().putExtra("wx_callback", "onResp").putExtra("wx_errCode", 0)
                .putExtra("wx_transaction", req.getStringExtra("wx_transaction"))
                .putExtra("wx_code", "code-1").putExtra("wx_openId", "");
        Robolectric.buildActivity(YSDKWXEntryActivity.class, answer).setup();
        return nextLogin();
    }

    /**
     * Index of the first unread entry in logins; checking seen against logins.size() proves that
     * nothing new arrived.
     */
    private int seen;

    /** The next login result not yet looked at. */
    private UserLoginRet nextLogin() {
        await("login notify", () -> logins.size() > seen);
        return logins.get(seen++);
    }

    /**
     * Remembers the size first, so the returned entry answers this query and not an earlier one.
     */
    private UserRelationRet query(WXUserModule m) {
        int n = infos.size();
        m.queryUserInfo(infos::add);
        await("user info", () -> infos.size() > n);
        return infos.get(n);
    }

    /**
     * The live module that ModuleManager holds under "user_wx".
     */
    private static WXUserModule appModule() {
        return (WXUserModule) ModuleManager.getInstance().getModuleByName("user_wx");
    }

    /** The module of the next process start: it knows only what is in ysdk.db. */
    private WXUserModule restarted() {
        WXUserModule m = new WXUserModule();
        m.init();
        m.setUserListener(listener);
        return m;
    }

    /** Moves the saved expiry of a token to the given seconds from now. */
    private static void expireIn(String token, long seconds) {
        // Sets <token>_expire on every row to now plus the given seconds, in Unix seconds. The
        // token must be a column prefix such as access_token, because it is concatenated into the
        // SQL.
        UserDBHelper.getInstance().getWritableDatabase().execSQL("UPDATE wx_user_login SET "
                + token + "_expire = ?", new Object[] {System.currentTimeMillis() / 1000 + seconds});
    }

    @Test
    public void loginThroughWeChatSavesTheRecord() {
        // A fresh WX login reports ret 0, platform 2, login type 0 and two tokens of types 3 and
        // 4, and a restarted module reads the same record.
        UserLoginRet ret = wxLogin();
        assertEquals(0, ret.ret);
        assertEquals(2, ret.platform);
        assertEquals(0, ret.getLoginType());
        assertEquals(3, ret.token.get(0).type);
        assertEquals(4, ret.token.get(1).type);
        UserLoginRet saved = restarted().getLoginRecord();
        assertEquals(0, saved.ret);
        assertEquals(ret.open_id, saved.open_id);
        assertEquals(ret.getAccessToken(), saved.getAccessToken());
        assertEquals(ret.open_id, UserApi.getInstance().getLoginRecord().open_id);
    }

    @Test
    public void localAndTimerLoginCheckTheToken() throws Exception {
        wxLogin();
        // A local-record login reports type 1, and the timer variant (true) reports type 2.
        appModule().loginWithLocalRecord(false);
        UserLoginRet local = nextLogin();
        assertEquals(0, local.ret);
        assertEquals(1, local.getLoginType());
        appModule().loginWithLocalRecord(true);
        assertEquals(2, nextLogin().getLoginType());
        // a backend that never issued the tokens turns them down
        backend.stop();
        // A new server holds none of the issued tokens, so the check fails with flag 100105 while
        // keeping type 1.
        backend = new BackendServer().start();
        appModule().loginWithLocalRecord(false);
        UserLoginRet bad = nextLogin();
        assertEquals(100105, bad.flag);
        assertEquals(1, bad.getLoginType());
    }

    /** Access token valid 30 min before expiry, refresh token 24 h before. */
    @Test
    public void tokenBuffers() {
        wxLogin();
        // With 31 min left, the access token is outside its 30 min buffer, so the flag is 0. A
        // refresh token at 23 h falls inside its 24 h buffer, giving flag 3100 and ret 1.
        expireIn("access_token", 31 * 60);
        assertEquals(0, restarted().getLoginRecord().flag);
        expireIn("refresh_token", 23 * 3600);
        UserLoginRet expired = restarted().getLoginRecord();
        assertEquals(3100, expired.flag);
        assertEquals(1, expired.ret);
    }

    @Test
    public void accessTokenInsideItsBufferIsRefreshed() {
        UserLoginRet first = wxLogin();
        // With 29 min left the token is inside the buffer, so reading the record gives 3102 and
        // starts a refresh. The refresh notifies a type 1 login with a new access token, after
        // which the flag is 0.
        expireIn("access_token", 29 * 60);
        WXUserModule m = restarted();
        assertEquals(3102, m.getLoginRecord().flag);
        UserLoginRet refreshed = nextLogin();
        assertEquals(0, refreshed.ret);
        assertEquals(1, refreshed.getLoginType());
        assertNotEquals(first.getAccessToken(), refreshed.getAccessToken());
        assertEquals(0, m.getLoginRecord().flag);
        // the timer path refreshes too
        expireIn("access_token", 60);
        m = restarted();
        // With 60 s left, the timer login refreshes and notifies type 2.
        m.loginWithLocalRecord(true);
        assertEquals(2, nextLogin().getLoginType());
        assertEquals(0, m.getLoginRecord().flag);
    }

    @Test
    public void refreshIsThrottledForAMinute() throws Exception {
        wxLogin();
        expireIn("access_token", 60);
        backend.stop(); // refreshes fail, so the token stays inside its buffer
        WXUserModule m = restarted();
        m.loginWithLocalRecord(false);
        // The first refresh fails with 100105, and the record stays at 3102.
        UserLoginRet failed = nextLogin();
        assertEquals(100105, failed.flag);
        assertEquals(3102, m.getLoginRecord().flag);
        // within the minute the refresh is dropped: once a later request is answered, nothing
        // sent before it has notified
        AtomicBoolean done = new AtomicBoolean();
        // Its callback fires only once this request is answered, so waiting on it lets earlier
        // work finish before the notifications are counted.
        YSDKServer.getInstance().doRequest(new WXUserInfoRequest("", "", r -> done.set(true)));
        await("requests sent before", done::get);
        assertEquals(seen, logins.size());
        // a minute later it is sent again
        Field last = WXUserModule.class.getDeclaredField("mLastRefreshTime");
        last.setAccessible(true);
        // Moving mLastRefreshTime back by 60 lifts the throttle, so the next getLoginRecord
        // refreshes again and fails again.
        last.setLong(m, last.getLong(m) - 60);
        m.getLoginRecord();
        assertEquals(100105, nextLogin().flag);
    }

    @Test
    public void userInfoFromBackendElseLocalCache() throws Exception {
        UserLoginRet login = wxLogin();
        // With a live backend, the info matches the login's openid and nickname.
        UserRelationRet info = query(appModule());
        assertEquals(0, info.ret);
        assertEquals(login.open_id, info.persons.get(0).openId);
        assertEquals(login.nick_name, info.persons.get(0).nickName);
        // a backend that never issued the token: an error, not the cache
        backend.stop();
        backend = new BackendServer().start();
        // A reachable server that rejects the token gives 100105, while an unreachable one falls
        // back to the locally cached info.
        assertEquals(100105, query(appModule()).flag);
        backend.stop();
        UserRelationRet cached = query(appModule());
        assertEquals(0, cached.ret);
        assertEquals(login.nick_name, cached.persons.get(0).nickName);
    }

    @Test
    public void withoutRecordAndAfterLogout() {
        startApp();
        UserApi.getInstance().setUserListener(listener);
        appModule().loginWithLocalRecord(false);
        UserLoginRet local = nextLogin();
        // With no saved record, the local login fails with 3100 and this message, and the info
        // query fails the same way.
        assertEquals(3100, local.flag);
        assertEquals("wx local token invalid", local.msg);
        assertEquals(3100, query(appModule()).flag);
        wxLogin();
        // Logout clears both the live record and the saved one, so a restarted module also reads
        // 3100.
        appModule().logout();
        assertEquals(3100, UserApi.getInstance().getLoginRecord().flag);
        assertEquals(3100, restarted().getLoginRecord().flag);
    }
}

/*
 * Covers QQ login in the SDK. The test asks for a QQ login, catches the intent the SDK starts
 * toward the QQ app, and answers as QQ by sending MAIN_ACTIVITY a wakeup intent. The tokens in
 * that intent are delivered when the activity resumes. Listener callbacks are collected in three
 * lists, and seenLogins and seenRelations work as read cursors, so nextLogin and query each return
 * the next unread result in order. Later tests use the saved record for local and auto login and
 * query user info from the stub backend. They also stop the backend to cause network failures, and
 * save records with chosen expiries to check getLoginRecord's expiry limits.
 */
package com.tencent.tmgp.melemoe.ClorisAnime;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;
import com.tencent.ysdk.shell.module.ModuleManager;
import com.tencent.ysdk.shell.module.user.UserApi;
import com.tencent.ysdk.shell.module.user.impl.qq.QQUserLoginRet;
import com.tencent.ysdk.shell.module.user.impl.qq.QQUserModule;
import com.tencent.ysdk.shell.module.user.impl.qq.db.QQUserTableModel;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** QQ login through the QQ app and wakeup; local and auto login, user info and the login record. */
public class QQUserTest extends AppTestBase {
    /**
     * Uses copy-on-write lists because callbacks may add entries while await polls from the test
     * thread.
     */
    private final List<UserLoginRet> logins = new CopyOnWriteArrayList<>();
    private final List<WakeupRet> wakeups = new CopyOnWriteArrayList<>();
    private final List<UserRelationRet> relations = new CopyOnWriteArrayList<>();
    private QQUserModule qq;
    /**
     * Index of the next login not yet returned by nextLogin.
     */
    private int seenLogins;
    /**
     * Index of the next relation result not yet returned by query.
     */
    private int seenRelations;

    private void start() {
        startApp();
        qq = (QQUserModule) ModuleManager.getInstance().getModuleByName("user_qq");
        UserApi.getInstance().setUserListener(new UserListener() {
            public void OnLoginNotify(UserLoginRet ret) { logins.add(ret); }
            public void OnWakeupNotify(WakeupRet ret) { wakeups.add(ret); }
            public void OnRelationNotify(UserRelationRet ret) { relations.add(ret); }
        });
    }

    /** Plays QQ: starts MAIN_ACTIVITY with the wakeup extras; the resume hands them to the SDK. */
    private UserLoginRet answerAsQQ(String openId, String atoken, String ptoken) {
        // Null tokens are allowed here, which wakeupWithoutTokens uses to get a failed login.
        Intent intent = new Intent(main.get(), MainActivity.class)
                .putExtra("platformId", "qq_m").putExtra("openid", openId)
                .putExtra("atoken", atoken).putExtra("ptoken", ptoken).putExtra("pfKey", "pfk");
        main.newIntent(intent).pause().resume();
        return nextLogin();
    }

    private UserLoginRet qqAppLogin() {
        // The SDK starts an activity in QQ's package, carrying the appid extra "1000000001".
        UserApi.getInstance().login(ePlatform.QQ);
        idle();
        Intent toQQ = nextStartedActivity();
        assertEquals("com.tencent.mobileqq", toQQ.getPackage());
        assertEquals("1000000001", toQQ.getStringExtra("appid"));
        return answerAsQQ("qq-open-1", "atk-1", "ptk-1");
    }

    private UserLoginRet nextLogin() {
        // Waits for an entry past the cursor, then returns it and advances the cursor. Each call
        // therefore consumes exactly one login.
        await("login", () -> logins.size() > seenLogins);
        return logins.get(seenLogins++);
    }

    private UserRelationRet query() {
        qq.queryUserInfo(null);
        await("user info", () -> relations.size() > seenRelations);
        return relations.get(seenRelations++);
    }

    private UserLoginRet local(boolean auto) {
        qq.loginWithLocalRecord(auto);
        return nextLogin();
    }

    @Test
    public void loginThroughQQApp() {
        start();
        UserLoginRet ret = qqAppLogin();
        assertEquals("qq-open-1", wakeups.get(0).open_id);
        assertEquals(0, ret.ret);
        assertEquals(1, ret.platform);
        // The login type is 0 for a login through the QQ app. A local login gives 1, and an auto
        // login gives 2.
        assertEquals(0, ret.getLoginType());
        assertEquals(1, ret.getUserType());
        // The token list holds the access token as type 1 and the pay token as type 2.
        assertEquals(2, ret.token.size());
        assertEquals(1, ret.token.get(0).type);
        assertEquals("atk-1", ret.token.get(0).value);
        assertEquals(2, ret.token.get(1).type);
        assertEquals("ptk-1", ret.token.get(1).value);
        // The login is saved, including the pf_key taken from the wakeup extras.
        QQUserLoginRet saved = QQUserTableModel.readLastUserLoginRet();
        assertEquals("qq-open-1", saved.open_id);
        assertEquals("atk-1", saved.access_token);
        assertEquals("pfk", saved.pf_key);
        assertEquals("qq-open-1", UserApi.getInstance().getLoginRecord().open_id);
    }

    @Test
    public void wakeupWithoutTokens() {
        start();
        UserLoginRet ret = answerAsQQ("qq-open-2", null, null);
        assertEquals(1, wakeups.size());
        assertEquals(1, ret.ret);
        // Without tokens the login fails with flag 3100 and nothing is saved, so the stored
        // open_id reads back as "".
        assertEquals(3100, ret.flag);
        assertEquals("qq launch token invalid", ret.msg);
        assertEquals("", QQUserTableModel.readLastUserLoginRet().open_id);
    }

    @Test
    public void localAutoLoginAndUserInfo() {
        start();
        // Before any QQ login there is no saved record, so a local login fails with flag 3100.
        UserLoginRet ret = local(false);
        assertEquals(3100, ret.flag);
        assertEquals(1, ret.getLoginType());
        qqAppLogin();
        ret = local(false);
        assertEquals(0, ret.ret);
        assertEquals(1, ret.getLoginType());
        assertEquals("atk-1", ret.getAccessToken());
        ret = local(true);
        assertEquals(0, ret.ret);
        assertEquals(2, ret.getLoginType());
        UserRelationRet rel = query();
        assertEquals(0, rel.ret);
        PersonInfo person = rel.persons.get(0);
        assertEquals("qq-open-1", person.openId);
        assertEquals("QQ player 1", person.nickName);
        // The stub answers user info without a person entry, which gives ret 1 and flag 3201.
        backend.qq.userInfoWithoutPerson = true;
        rel = query();
        assertEquals(1, rel.ret);
        assertEquals(3201, rel.flag);
    }

    @Test
    public void networkFailures() {
        start();
        qqAppLogin();
        backend.stop();
        // auto login drops a network-type failure; the local login after it reports one
        qq.loginWithLocalRecord(true);
        // With the backend stopped, only this local login's result arrives, so logins holds two
        // entries: the app login and this one. It reports flag 100105 with errorCode 100101.
        UserLoginRet ret = local(false);
        assertEquals(1, ret.getLoginType());
        assertEquals(100105, ret.flag);
        assertEquals(100101, ret.errorCode);
        assertEquals(2, logins.size());
        // User info still returns ret 0 and the nickname while the backend is down.
        UserRelationRet rel = query();
        assertEquals(0, rel.ret);
        assertEquals("QQ player 1", rel.persons.get(0).nickName);
    }

    @Test
    public void expiryBuffers() {
        start();
        // Expiries are in seconds.
        long now = System.currentTimeMillis() / 1000;
        long day = 86400;
        long halfDay = 43200;
        // More than a day left on the access token and more than half a day on the pay token is
        // accepted.
        assertEquals(0, saved(now + day + 60, now + halfDay + 60).ret);
        // 60 s under a day on the access token gives 101001, even though the pay token still has
        // nine days.
        assertEquals(101001, saved(now + day - 60, now + 9 * day).flag);
        // 60 s under half a day on the pay token gives 101002.
        assertEquals(101002, saved(now + 9 * day, now + halfDay - 60).flag);
        // When both tokens have expired, 101001 is reported.
        assertEquals(101001, saved(now - 1, now - 1).flag);
    }

    /** The record getLoginRecord gives for a saved one with these expiries. */
    private UserLoginRet saved(long accessExpire, long payExpire) {
        // Logs out before each save, so every case starts with no one logged in.
        qq.logout();
        QQUserLoginRet r = new QQUserLoginRet();
        r.open_id = "qq-open-3";
        r.access_token = "atk";
        r.access_token_expire = accessExpire;
        r.pay_token = "ptk";
        r.pay_token_expire = payExpire;
        QQUserTableModel.saveUserLoginRet(r);
        return qq.getLoginRecord();
    }
}

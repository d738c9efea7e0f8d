/*
 * Accounts live only in this object's memory, so a new WXBackend forgets every openid, and nothing
 * is asked of WeChat itself. The same code always gives the same openid, and every first login
 * replaces both tokens, so tokens from an earlier login with that code stop working.
 */
package com.tencent.tmgp.melemoe.ClorisAnime.stub;

import static com.tencent.tmgp.melemoe.ClorisAnime.stub.BackendServer.bytes;
import static com.tencent.tmgp.melemoe.ClorisAnime.stub.BackendServer.isEmpty;

import com.tencent.ysdk.shell.libware.encrypt.SHA;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the YSDK backend's WX routes (part of BackendServer). The WeChat app is played by
 * tests, so an auth code stands for a WeChat user: /auth/wx_first_login derives the openid from
 * the code (a SHA-1 of it), issues fresh tokens (access 2 h, refresh 30 days, expiries in epoch
 * seconds) and keeps a nick name per openid; /auth/wx_check_token checks the openid and tokens
 * against what it issued (check_atk 1 checks the access token too, 0 issues a new access token
 * against the refresh token); /relation/wx_userinfo answers the person as "info" for a valid
 * access token.
 */
public class WXBackend {
    public static final int FLAG_TOKEN_INVALID = 100016;
    private static final long ACCESS_TOKEN_LIFE = 2L * 60 * 60;
    private static final long REFRESH_TOKEN_LIFE = 30L * 24 * 60 * 60;

    private static class Account {
        String accessToken;
        String refreshToken;
        long accessTokenExpire;
        long refreshTokenExpire;
        String nickName;
        String regChannel;
    }

    private final Map<String, Account> mAccounts = new HashMap<>();

    public void register(BackendServer server) {
        server.loginRoute("/auth/wx_first_login", this::firstLogin);
        server.loginRoute("/auth/wx_check_token", this::checkToken);
        server.route("/relation/wx_userinfo", (form, body) -> bytes(userInfo(form)));
    }

    private synchronized JSONObject firstLogin(Map<String, String> form) throws Exception {
        String code = form.get("code");
        if (isEmpty(code)) {
            return fail("code missing");
        }
        String openId = "wx_" + new SHA().digest(code);
        Account account = mAccounts.get(openId);
        boolean first = account == null;
        if (first) {
            account = new Account();
            account.nickName = "WX player " + (mAccounts.size() + 1);
            account.regChannel = form.get("channel") == null ? "" : form.get("channel");
            mAccounts.put(openId, account);
        }
        long now = System.currentTimeMillis() / 1000;
        account.accessToken = newToken();
        account.accessTokenExpire = now + ACCESS_TOKEN_LIFE;
        account.refreshToken = newToken();
        account.refreshTokenExpire = now + REFRESH_TOKEN_LIFE;
        return success(openId, account, first);
    }

    private synchronized JSONObject checkToken(Map<String, String> form) throws Exception {
        String openId = form.get("openid");
        Account account = openId == null ? null : mAccounts.get(openId);
        long now = System.currentTimeMillis() / 1000;
        if (account == null || !account.refreshToken.equals(form.get("refresh_token"))
                || now > account.refreshTokenExpire) {
            return fail("refresh token invalid");
        }
        if ("0".equals(form.get("check_atk"))) {
            account.accessToken = newToken();
            account.accessTokenExpire = now + ACCESS_TOKEN_LIFE;
        } else if (!isAccessTokenValid(account, form.get("access_token"))) {
            return fail("access token invalid");
        }
        return success(openId, account, false);
    }

    private synchronized JSONObject userInfo(Map<String, String> form) throws Exception {
        String openId = form.get("openid");
        Account account = openId == null ? null : mAccounts.get(openId);
        if (account == null || !isAccessTokenValid(account, form.get("access_token"))) {
            return fail("access token invalid");
        }
        JSONObject info = new JSONObject();
        info.put("openid", openId);
        info.put("nick_name", account.nickName);
        info.put("picture_middle", "http://localhost:" + BackendServer.PORT + "/wx/picture/" + openId + "/100");
        JSONObject reply = new JSONObject();
        reply.put("ret", 0);
        reply.put("flag", 0);
        reply.put("msg", "success");
        reply.put("info", info);
        return reply;
    }

    private static boolean isAccessTokenValid(Account account, String accessToken) {
        return account.accessToken.equals(accessToken)
                && System.currentTimeMillis() / 1000 <= account.accessTokenExpire;
    }

    private static JSONObject success(String openId, Account account, boolean first) throws Exception {
        JSONObject reply = new JSONObject();
        reply.put("ret", 0);
        reply.put("flag", 0);
        reply.put("msg", "success");
        reply.put("openid", openId);
        reply.put("access_token", account.accessToken);
        reply.put("access_token_expire", account.accessTokenExpire);
        reply.put("refresh_token", account.refreshToken);
        reply.put("refresh_token_expire", account.refreshTokenExpire);
        reply.put("first", first ? 1 : 0);
        reply.put("nick_name", account.nickName);
        reply.put("reg_channel", account.regChannel);
        return reply;
    }

    private static JSONObject fail(String msg) throws Exception {
        JSONObject reply = new JSONObject();
        reply.put("ret", 1);
        reply.put("flag", FLAG_TOKEN_INVALID);
        reply.put("msg", msg);
        return reply;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}

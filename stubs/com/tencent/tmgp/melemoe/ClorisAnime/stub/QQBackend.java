/*
 * Accounts live only in this object's memory, one per openid, so a new QQBackend forgets every
 * login, and nothing is asked of QQ itself. Unlike a real token service, the stored expiries are
 * sent back but never compared with the clock on later checks or user info, and later checks
 * ignore the pay token.
 */
package com.tencent.tmgp.melemoe.ClorisAnime.stub;

import static com.tencent.tmgp.melemoe.ClorisAnime.stub.BackendServer.bytes;
import static com.tencent.tmgp.melemoe.ClorisAnime.stub.BackendServer.isEmpty;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the YSDK backend's QQ routes (part of BackendServer). The QQ app is played by tests,
 * so the first non-empty token pair presented for an openid is taken as issued by QQ and
 * remembered; later checks must present the remembered access token. /auth/qq_check_token answers
 * the tokens, their expiries (epoch seconds), first, nick name and reg channel;
 * /relation/qq_userinfo answers the person as "info" for the remembered token.
 */
public class QQBackend {
    public static final int FLAG_TOKEN_INVALID = 100015;
    private static final long ACCESS_TOKEN_LIFE = 60L * 60 * 24 * 90;
    private static final long PAY_TOKEN_LIFE = 60L * 60 * 24 * 6;

    /** When true, /relation/qq_userinfo answers success without a person. */
    public volatile boolean userInfoWithoutPerson = false;

    private static class Account {
        String accessToken;
        String payToken;
        long accessTokenExpire;
        long payTokenExpire;
        String nickName;
        String regChannel;
    }

    private final Map<String, Account> mAccounts = new HashMap<>();

    public void register(BackendServer server) {
        server.loginRoute("/auth/qq_check_token", this::checkToken);
        server.route("/relation/qq_userinfo", (form, body) -> bytes(userInfo(form)));
    }

    private synchronized JSONObject checkToken(Map<String, String> form) throws Exception {
        String openId = form.get("openid");
        String accessToken = form.get("access_token");
        String payToken = form.get("pay_token");
        if (isEmpty(openId) || isEmpty(accessToken)) {
            return fail("openid or access token missing");
        }
        Account account = mAccounts.get(openId);
        boolean first = account == null;
        if (first) {
            if (isEmpty(payToken)) {
                return fail("pay token missing");
            }
            long now = System.currentTimeMillis() / 1000;
            account = new Account();
            account.accessToken = accessToken;
            account.payToken = payToken;
            account.accessTokenExpire = now + ACCESS_TOKEN_LIFE;
            account.payTokenExpire = now + PAY_TOKEN_LIFE;
            account.nickName = "QQ player " + (mAccounts.size() + 1);
            account.regChannel = form.get("channel") == null ? "" : form.get("channel");
            mAccounts.put(openId, account);
        } else if (!accessToken.equals(account.accessToken)) {
            return fail("access token invalid");
        }
        JSONObject reply = new JSONObject();
        reply.put("ret", 0);
        reply.put("flag", 0);
        reply.put("msg", "success");
        reply.put("access_token", account.accessToken);
        reply.put("access_token_expire", account.accessTokenExpire);
        reply.put("pay_token", account.payToken);
        reply.put("pay_token_expire", account.payTokenExpire);
        reply.put("first", first ? 1 : 0);
        reply.put("nick_name", account.nickName);
        reply.put("reg_channel", account.regChannel);
        return reply;
    }

    private synchronized JSONObject userInfo(Map<String, String> form) throws Exception {
        String openId = form.get("openid");
        Account account = openId == null ? null : mAccounts.get(openId);
        if (account == null || !account.accessToken.equals(form.get("access_token"))) {
            return fail("access token invalid");
        }
        JSONObject reply = new JSONObject();
        reply.put("ret", 0);
        reply.put("flag", 0);
        reply.put("msg", "success");
        if (!userInfoWithoutPerson) {
            JSONObject info = new JSONObject();
            info.put("openid", openId);
            info.put("nick_name", account.nickName);
            info.put("picture_middle", "http://localhost:" + BackendServer.PORT + "/qq/picture/" + openId + "/100");
            reply.put("info", info);
        }
        return reply;
    }

    private static JSONObject fail(String msg) throws Exception {
        JSONObject reply = new JSONObject();
        reply.put("ret", 1);
        reply.put("flag", FLAG_TOKEN_INVALID);
        reply.put("msg", msg);
        return reply;
    }
}

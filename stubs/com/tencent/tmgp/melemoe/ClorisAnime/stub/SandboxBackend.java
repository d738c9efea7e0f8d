package com.tencent.tmgp.melemoe.ClorisAnime.stub;

import static com.tencent.tmgp.melemoe.ClorisAnime.stub.BackendServer.bytes;

import com.tencent.ysdk.shell.libware.encrypt.SHA;

import org.json.JSONObject;

/**
 * Stand-in for the backend's sandbox area (part of BackendServer): /sandbox/midas_offerid answers
 * a billing key and an offer id computed from the request's app id and session, or ret 1 / flag
 * 1001 when one of them is missing.
 */
public class SandboxBackend {
    public static final int FLAG_MISSING_PARAM = 1001;

    public static void register(BackendServer server) {
        server.route("/sandbox/midas_offerid", (form, body) -> {
            String appId = form.getOrDefault("appid", "");
            String sessionType = form.getOrDefault("session_type", "");
            String sessionId = form.getOrDefault("session_id", "");
            JSONObject reply = new JSONObject();
            if (appId.isEmpty() || sessionType.isEmpty() || sessionId.isEmpty()) {
                reply.put("ret", 1).put("flag", FLAG_MISSING_PARAM).put("msg", "appid or session missing");
            } else {
                String key = new SHA().digest(appId + "|" + sessionType + "|" + sessionId);
                reply.put("ret", 0).put("flag", 0).put("msg", "ok")
                        .put("midas_key", key.substring(0, 32))
                        .put("offer_id", String.valueOf(1000000000L + Math.floorMod(appId.hashCode(), 900000000)));
            }
            return bytes(reply);
        });
    }
}

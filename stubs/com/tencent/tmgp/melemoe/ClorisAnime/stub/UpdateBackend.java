package com.tencent.tmgp.melemoe.ClorisAnime.stub;

import static com.tencent.tmgp.melemoe.ClorisAnime.stub.BackendServer.bytes;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app-store update server (part of BackendServer). /selfupdate takes the JSON the
 * self-update SDK posts: "checkUpdate" answers the update published (publishUpdate) for the
 * package when its version code is newer than the one sent, else none; "yybUrl" answers where the
 * app-store APK is; "push" answers a push message made from the package. /selfupdate/yyb.apk
 * serves a small APK-like file made here.
 */
public class UpdateBackend {
    public static final String YYB_URL = "http://localhost:" + BackendServer.PORT + "/selfupdate/yyb.apk";
    public static final byte[] YYB_APK = "app-store stand-in APK\n".repeat(200).getBytes(StandardCharsets.UTF_8);

    private final Map<String, JSONObject> mUpdates = new ConcurrentHashMap<>();

    public void publishUpdate(String packageName, int versionCode, String url, long fileSize) throws Exception {
        mUpdates.put(packageName, new JSONObject().put("versionCode", versionCode).put("url", url)
                .put("fileSize", fileSize).put("description", "Version " + versionCode + " of " + packageName));
    }

    public void register(BackendServer server) {
        server.route("/selfupdate", (form, body) -> {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String packageName = request.optString("packageName");
            JSONObject update = mUpdates.get(packageName);
            JSONObject reply = new JSONObject().put("ret", 0).put("flag", 0).put("msg", "ok");
            switch (request.optString("cmd")) {
                case "checkUpdate":
                    boolean newer = update != null && update.getInt("versionCode") > request.optInt("versionCode");
                    reply.put("hasUpdate", newer).put("yybUrl", YYB_URL);
                    if (newer) {
                        for (String key : new String[] {"versionCode", "url", "fileSize", "description"}) {
                            reply.put(key, update.get(key));
                        }
                    }
                    break;
                case "yybUrl":
                    reply.put("yybUrl", YYB_URL);
                    break;
                case "push":
                    reply.put("title", packageName).put("content", update == null
                            ? "News for " + packageName : update.getString("description") + " is out");
                    break;
                default:
                    reply.put("ret", 1).put("flag", 1).put("msg", "unknown cmd");
            }
            return bytes(reply);
        });
        server.route("/selfupdate/yyb.apk", (form, body) -> YYB_APK);
    }
}

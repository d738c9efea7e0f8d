package com.tencent.tmgp.melemoe.ClorisAnime.stub;

import com.sun.net.httpserver.HttpServer;
import com.tencent.tmassistantbase.util.StreamUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the YSDK backend and the app-store update server, which this project cannot have:
 * a small HTTP server on localhost (JDK com.sun.net.httpserver). Each path is a Route that computes
 * its answer from the request; state lives in memory. assets/ysdkconf.ini's YSDK_URL and the
 * manifest's update-server meta-data point at PORT.
 */
public class BackendServer {
    public static final int PORT = 18080;

    /** Answers one request: the form fields (for a form post) and the raw body. */
    public interface Route {
        byte[] answer(Map<String, String> form, byte[] body) throws Exception;
    }

    /** Legacy real-name page (flag 1200) or visitor data for an openid not yet registered. */
    public enum RealNameMode { OFF, LEGACY, VISITOR }

    public volatile RealNameMode realNameMode = RealNameMode.OFF;

    private final HttpServer mServer;
    private final Map<String, Route> mRoutes = new ConcurrentHashMap<>();
    public final WXBackend wx = new WXBackend();
    public final QQBackend qq = new QQBackend();
    public final RealNameBackend realName = new RealNameBackend(this);
    public final UpdateBackend update = new UpdateBackend();

    public BackendServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        mServer.createContext("/", exchange -> {
            byte[] body = StreamUtils.readBytes(exchange.getRequestBody());
            Route route = mRoutes.get(exchange.getRequestURI().getPath());
            int status = HttpURLConnection.HTTP_OK;
            byte[] reply;
            try {
                reply = route == null ? null : route.answer(parseForm(body), body);
            } catch (Exception e) {
                reply = null;
            }
            if (reply == null) {
                status = route == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_INTERNAL_ERROR;
                reply = new byte[0];
            }
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        wx.register(this);
        qq.register(this);
        realName.register(this);
        SandboxBackend.register(this);
        update.register(this);
    }

    public void route(String path, Route route) {
        mRoutes.put(path, route);
    }

    /** Answers one login request with a JSON reply. */
    interface Login {
        JSONObject answer(Map<String, String> form) throws Exception;
    }

    /** A login route: each successful answer goes through the real-name rules before it is sent. */
    void loginRoute(String path, Login login) {
        route(path, (form, body) -> {
            JSONObject reply = login.answer(form);
            if (reply.getInt("ret") == 0) {
                realName.onLogin(reply.optString("openid", form.get("openid")),
                        parseInt(form.get("visitor_switch")), reply);
            }
            return bytes(reply);
        });
    }

    public BackendServer start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    static Map<String, String> parseForm(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static int parseInt(String s) {
        return isEmpty(s) ? 0 : Integer.parseInt(s);
    }

    static byte[] bytes(JSONObject reply) {
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }
}

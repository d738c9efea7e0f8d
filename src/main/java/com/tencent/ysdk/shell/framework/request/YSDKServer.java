/*
 * Sends requests one at a time: a single worker thread runs them in submission order, so a slow
 * call delays later ones up to its timeouts. Each result is the object made by the request's own
 * newResponse. It is filled either by parsing or by fail, then handed to the request's handler on
 * that worker thread.
 */
package com.tencent.ysdk.shell.framework.request;

import com.tencent.tmassistantbase.util.StreamUtils;
import com.tencent.ysdk.shell.framework.config.Config;
import com.tencent.ysdk.shell.libware.file.Logger;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts each request's form params to YSDK_URL + its path on a worker thread and hands the parsed
 * reply to the request's handler. A connect failure gives ret 1 / flag 100101, a status other than
 * 200 flag 100102, a body that is not JSON flag 100000.
 */
public class YSDKServer {
    private static final String LOG_TAG = "YSDK_SERVER";
    public static final int FLAG_BAD_BODY = 100000;
    public static final int FLAG_CONNECT_FAILED = 100101;
    public static final int FLAG_BAD_STATUS = 100102;

    private static final YSDKServer sInstance = new YSDKServer();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static YSDKServer getInstance() {
        return sInstance;
    }

    public <T extends YSDKResponse> void doRequest(final YSDKRequest<T> request) {
        mExecutor.execute(() -> request.onResponse(execute(request)));
    }

    private <T extends YSDKResponse> T execute(YSDKRequest<T> request) {
        T response = request.newResponse();
        // An unset YSDK_URL leaves only the path, which new URL rejects with
        // MalformedURLException, an IOException, so it is reported with the connect-failure flag.
        String url = Config.readConfig("YSDK_URL", "") + request.getPath();
        HttpURLConnection connection;
        byte[] body;
        int status;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds each for connecting and reading; a timeout throws SocketTimeoutException
            // and takes the IOException branch.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(encode(request.getParams()).getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
            // Only a 200 reply has its body read; any other status leaves body null and is
            // reported below, before parsing is tried.
            body = status == HttpURLConnection.HTTP_OK ? StreamUtils.readBytes(connection.getInputStream()) : null;
            connection.disconnect();
        } catch (IOException e) {
            Logger.e(LOG_TAG, url + " " + e);
            return fail(response, FLAG_CONNECT_FAILED, "network error: " + e.getMessage());
        }
        if (status != HttpURLConnection.HTTP_OK) {
            return fail(response, FLAG_BAD_STATUS, "http status " + status);
        }
        try {
            // A body that is not a JSON object, or a parseBody that throws, ends as flag 100000.
            // Fields parseJson already set stay; fail overwrites only ret, flag and msg.
            response.parseJson(new JSONObject(new String(body, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return fail(response, FLAG_BAD_BODY, "bad response: " + e.getMessage());
        }
        Logger.d(LOG_TAG, request.getPath() + " -> " + response);
        return response;
    }

    /**
     * Fills the same object the request created, so the handler still gets its own response type.
     */
    private static <T extends YSDKResponse> T fail(T response, int flag, String msg) {
        response.ret = 1;
        response.flag = flag;
        response.msg = msg;
        return response;
    }

    /**
     * Joins key=value pairs with & in the map's order, URL-encoding each side as UTF-8; for
     * example a key a with value "x y" gives a=x+y. An empty map gives an empty body.
     */
    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}

package com.tencent.ysdk.shell.framework.request;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call to the YSDK backend: a path under YSDK_URL, the form params it posts, and the handler
 * that gets the parsed response.
 */
public abstract class YSDKRequest<T extends YSDKResponse> {
    protected final Map<String, String> params = new LinkedHashMap<>();
    private final String path;
    private final HttpResponseHandler<T> handler;

    protected YSDKRequest(String path, HttpResponseHandler<T> handler) {
        this.path = path;
        this.handler = handler;
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getParams() {
        return params;
    }

    protected void addParam(String key, Object value) {
        params.put(key, value == null ? "" : String.valueOf(value));
    }

    protected abstract T newResponse();

    void onResponse(T response) {
        if (handler != null) {
            handler.onResponse(response);
        }
    }
}

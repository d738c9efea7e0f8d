/*
 * Called once per request with its parsed response, on YSDKServer's worker thread.
 */
package com.tencent.ysdk.shell.framework.request;

public interface HttpResponseHandler<T> {
    void onResponse(T response);
}

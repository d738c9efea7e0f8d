package com.tencent.tmassistantbase.network;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One POST to the update server: send() runs a PostHttpRequestTask on the worker thread, the task
 * keeps its connection here and reports through onRequestFinished, which hands the outcome to the
 * Callback on that worker thread.
 */
public class HttpRequestState {
    /** What PostHttpRequestTask.postRequest returns; the outcome itself goes to the Callback. */
    static final int REQUEST_RESULT = 0;

    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    public interface Callback {
        /**
         * errorCode 0: response holds the answer; otherwise response is null and errorCode is 1
         * (no connection), 602 (timeout), 604 (other failure), 700 (bad URL) or 701 (bad answer).
         */
        void onFinished(byte[] response, int errorCode);
    }

    HttpURLConnection connection;
    private final Callback mCallback;

    public HttpRequestState(Callback callback) {
        mCallback = callback;
    }

    public void send(byte[] requestData) {
        sExecutor.submit(new PostHttpRequestTask(this, requestData));
    }

    void onRequestFinished(byte[] requestData, byte[] responseData, int resultCode) {
        mCallback.onFinished(responseData, resultCode);
    }
}

package com.tencent.ysdk.shell.module.sandbox;

/**
 * State of a cloud (sandbox) session: whether the game runs in the sandbox, the session type and
 * id the pipe events give, and the billing key and offer id the backend hands out for it.
 */
public class SandboxConfig {
    private static boolean sSandboxEnv = false;
    private static String sSessionType = null;
    private static String sSessionId = null;
    private static String sMidasKey = null;
    private static String sOfferId = null;

    public static synchronized boolean isSandboxEnv() {
        return sSandboxEnv;
    }

    public static synchronized void setSandboxEnv(boolean sandboxEnv) {
        sSandboxEnv = sandboxEnv;
    }

    public static synchronized String getSessionType() {
        return sSessionType;
    }

    public static synchronized void setSessionType(String sessionType) {
        sSessionType = sessionType;
    }

    public static synchronized String getSessionId() {
        return sSessionId;
    }

    public static synchronized void setSessionId(String sessionId) {
        sSessionId = sessionId;
    }

    public static synchronized String getMidasKey() {
        return sMidasKey;
    }

    public static synchronized void setMidasKey(String midasKey) {
        sMidasKey = midasKey;
    }

    public static synchronized String getOfferId() {
        return sOfferId;
    }

    public static synchronized void setOfferId(String offerId) {
        sOfferId = offerId;
    }
}

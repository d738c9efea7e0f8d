package com.tencent.ysdk.shell.module.sandbox;

import com.tencent.ysdk.shell.libware.file.Logger;

import java.util.Map;

/**
 * Handles the pipe event that marks the sandbox: the game then runs in the sandbox, and the
 * session type and id the event carries ("sessionType", "sessionId") are kept when present.
 */
public class SandboxLoginHandler {
    private static final String TAG = "sandbox_login";

    public static void handleMarkSandbox(Map params) {
        SandboxConfig.setSandboxEnv(true);
        if (params != null && params.get("sessionType") != null) {
            SandboxConfig.setSessionType(String.valueOf(params.get("sessionType")));
        }
        if (params != null && params.get("sessionId") != null) {
            SandboxConfig.setSessionId(String.valueOf(params.get("sessionId")));
        }
        Logger.d(TAG, "sandbox marked, sessionType: " + SandboxConfig.getSessionType()
                + ", sessionId: " + SandboxConfig.getSessionId());
    }
}

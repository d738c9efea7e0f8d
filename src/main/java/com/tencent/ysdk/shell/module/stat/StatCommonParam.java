package com.tencent.ysdk.shell.module.stat;

/**
 * The sequence id numbers the reports of a session from 0; a new session starts it again.
 */
public class StatCommonParam {
    private static int sSequenceId = 0;

    public static synchronized int nextSequenceId() {
        return sSequenceId++;
    }

    public static synchronized void resetSequenceId() {
        sSequenceId = 0;
    }
}

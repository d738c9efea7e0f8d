package com.tencent.ysdk.shell.module.stat;

public class StatConstants {
    /**
     * How an event came about: Click for a user action, Media for app launches, Default for the
     * rest.
     */
    public enum EventType {
        Media, Click, Default
    }
}

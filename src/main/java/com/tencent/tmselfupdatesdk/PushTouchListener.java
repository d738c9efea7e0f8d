package com.tencent.tmselfupdatesdk;

/**
 * Handed to initPush for a touch on a shown push message. The built-in path only fetches the
 * message (PushGetListener) and shows none, so nothing calls it.
 */
public interface PushTouchListener {
}

/*
 * Platform choices; ordinals run None 0, QQ 1, WX 2.
 */
package com.tencent.ysdk.framework.common;

public enum ePlatform {
    None,
    QQ,
    WX
}

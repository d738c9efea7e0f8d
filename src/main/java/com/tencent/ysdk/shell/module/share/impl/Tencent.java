package com.tencent.ysdk.shell.module.share.impl;

/**
 * Declares no members. ShareManagerQQ only holds a field of this type.
 */
public class Tencent {
}

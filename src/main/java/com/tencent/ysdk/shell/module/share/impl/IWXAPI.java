package com.tencent.ysdk.shell.module.share.impl;

/**
 * Declares no members. ShareManagerWX only keeps a reference of this type.
 */
public class IWXAPI
{
}

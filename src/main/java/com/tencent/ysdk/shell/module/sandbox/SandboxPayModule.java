/*
 * Holds one lazily created instance of the sandbox pay module; getInstance builds it on the first
 * call and returns that same object afterwards.
 */
package com.tencent.ysdk.shell.module.sandbox;

/**
 * 支付模块，处理沙箱支付业务
 */
public class SandboxPayModule {

    public final static String TAG = "sandbox_pay";
    private static SandboxPayModule sInstance;

    private SandboxPayModule() {}

    public static SandboxPayModule getInstance() {
        if(sInstance == null) {
            sInstance = new SandboxPayModule();
        }

        return sInstance;
    }
}

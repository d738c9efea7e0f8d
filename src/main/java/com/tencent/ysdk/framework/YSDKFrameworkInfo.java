package com.tencent.ysdk.framework;

/**
 * 该类保存一些框架的信息
 * 
 * 
 */
public class YSDKFrameworkInfo {
	// YSDK框架版本号
	public static final String YSDK_VERSION = "1.8.4";
	// YSDK 框架是否为测试版，请保证测试版上线前改为false
	public static final boolean IS_TEST_VERSION = false;
}

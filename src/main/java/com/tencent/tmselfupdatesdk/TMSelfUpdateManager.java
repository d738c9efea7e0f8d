/*
 * Fronts the self-update SDK as a lazily created singleton. Every public call first asks
 * PatchManager for a patch for the stored context. If a patch exists and is not yet initialized,
 * the call replays the last init or initDebug with the saved arguments, then invokes the
 * same-named method on the patch entry class through callPatchMethod. With no patch, the call is
 * delegated to TMSelfUpdateManagerImpl. Every other call reads the context, channel, listeners and
 * options saved by init, initDebug, initPush or initPushDebug, so one of those must run first;
 * otherwise PatchManager is queried with a null context.
 */
package com.tencent.tmselfupdatesdk;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.tencent.tmassistantbase.util.DebugLog;
import com.tencent.tmselfupdatesdk.patch.PatchInfo;
import com.tencent.tmselfupdatesdk.patch.PatchManager;
import com.tencent.tmselfupdatesdk.entry.TMSelfUpdateManagerImpl;
import com.tencent.tmselfupdatesdk.util.ListenerProxyFactory;
import com.tencent.tmselfupdatesdk.util.ReflectionHelper;

/**
 * 应用宝自更新SDK接口类,SDK接口方法统一调用此类
 *
 */

public class TMSelfUpdateManager {

	/**
	 * Volatile so that a thread taking the unsynchronized fast path in getInstance sees a fully
	 * constructed object.
	 */
	private volatile static TMSelfUpdateManager instance;

	private Context context;
	private String channelId;
	private ITMSelfUpdateListener updateListener;
	private YYBDownloadListener downloadListener;
	private PushGetListener pushGetListener;
	private PushTouchListener pushTouchListener;
	/**
	 * Records which init variant ran last; each entry point and the failure path in
	 * callPatchMethod use it to choose between init and initDebug when replaying.
	 */
	private boolean debugMode = false;
	private Bundle options;


	/**
	 * Proxies wrapping the caller's listeners, rebuilt on each init or initDebug that finds a
	 * patch; only these proxies, not the original listeners, are passed to the patch.
	 */
	private Object updateListenerProxy;
	private Object downloadListenerProxy;

	private TMSelfUpdateManager() {
	}

	/**
	 * Double-checked locking: the outer test skips the lock once the instance exists, and the
	 * inner test stops two threads that both saw null from each creating one.
	 */
	public static TMSelfUpdateManager getInstance() {
		if (instance == null) {
			synchronized (TMSelfUpdateManager.class) {
				if (instance == null)
					instance = new TMSelfUpdateManager();
			}
		}
		return instance;
	}

	/*
	 * set打开关闭日志
	 */
	public void switchLog(boolean flag) {

		// Any Throwable from the replayed init or the patch call is caught here and only printed,
		// so the caller never sees it.
		PatchInfo loadPatch = PatchManager.getInstance().getPatch(context);
		if (loadPatch != null) {
			try {
				// A patch that PatchManager reports but that is not yet marked initialized first
				// gets the saved init or initDebug arguments replayed, so its entry object is set
				// up before the method below is invoked.
				if (!loadPatch.initialized) {
					if(debugMode) {
						initDebug(context, channelId, updateListener, downloadListener, options);
					} else {
						init(context, channelId, updateListener, downloadListener, options);
					}
				}
				DebugLog.info("TMSelfUpdateManager", "TMSelfUpdateManager switchLog. has patch.");
				callPatchMethod(loadPatch, "switchLog", flag);
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
		} else {
			// With no patch, the built-in implementation handles the call directly, without any
			// init replay.
			TMSelfUpdateManagerImpl.getInstance().switchLog(flag);
		}
	}

	/*
	 * 启动并进入自更新检查流程
	 */
	public int startSelfUpdate(boolean flag) throws Exception {

		// Exceptions from the replayed init propagate to the caller here, since this method
		// declares throws Exception and has no catch.
		PatchInfo loadPatch = PatchManager.getInstance().getPatch(context);
		if (loadPatch != null) {
			if (!loadPatch.initialized) {
				if(debugMode) {
					initDebug(context, channelId, updateListener, downloadListener, options);
				} else {
					init(context, channelId, updateListener, downloadListener, options);
				}
			}
			DebugLog.info("TMSelfUpdateManager", "TMSelfUpdateManager startSelfUpdate. has patch.");
			// Hands back whatever the patch returns, or after a failed call the built-in path's
			// result.
			return (Integer) callPatchMethod(loadPatch, "startSelfUpdate", flag);
		}
		return TMSelfUpdateManagerImpl.getInstance().startSelfUpdate(flag);
	}





	/*
	 * SDK初始化接口
	 */
	public int init(final Context appContext, final String channel,
			final ITMSelfUpdateListener listener,
			final YYBDownloadListener downloadListener, final Bundle opt)
			throws Exception {

		// Only the application context is kept, so the singleton does not hold on to an Activity
		// passed by the caller; a null appContext throws here before anything is stored.
		this.context = appContext.getApplicationContext();
		this.channelId = channel;
		this.updateListener = listener;
		this.downloadListener = downloadListener;
		this.options = opt;
		// A null options Bundle is replaced by an empty one for storage and for the patch call,
		// but the built-in fallback below still receives the caller's original opt.
		if(opt == null)
			this.options = new Bundle();
		debugMode = false;

		PatchInfo patchInfo = PatchManager.getInstance().getPatch(context);
		if(patchInfo != null) {
			DebugLog.info("TMSelfUpdateManager", "TMSelfUpdateManager init. has patch.");
			try {
				// 生成监听器代理对象
				updateListenerProxy = ListenerProxyFactory.createProxy(patchInfo.entry.classLoader, updateListener);
				// Proxies are created with the patch entry's class loader, so the patch receives
				// objects built against its own loader rather than the caller's listener
				// instances.
				downloadListenerProxy = ListenerProxyFactory.createProxy(patchInfo.entry.classLoader, downloadListener);

				int result = (Integer) callPatchMethod(patchInfo, "init", context, channelId,
						updateListenerProxy, downloadListenerProxy, options);
				// Marks the patch so later entry points skip the init replay; reached only if the
				// patch call and the Integer cast did not throw.
				patchInfo.initialized = true;
				return result;
			} catch (Throwable tr) {
				// Any failure here, including one from proxy creation, falls through to the
				// built-in init below instead of propagating.
				DebugLog.error("TMSelfUpdateManager", "TMSelfUpdateManager init exception");
				tr.printStackTrace();
			}
		}

		DebugLog.info("TMSelfUpdateManager", "TMSelfUpdateManager init. no patch. just run old version.");
		// Reached with no patch or after a failed patch init; it passes the caller's original
		// arguments, not the stored copies.
		return TMSelfUpdateManagerImpl.getInstance().init(appContext, channel, listener, downloadListener, opt);
	}

	/*
	 * SDK调试阶段的初始化接口
	 */
	public int initDebug(final Context appContext, final String channel,
			final ITMSelfUpdateListener listener,
			final YYBDownloadListener downloadListener, final Bundle opt)
			throws Exception {

		this.context = appContext.getApplicationContext();
		this.channelId = channel;
		this.updateListener = listener;
		this.downloadListener = downloadListener;
		this.options = opt;
		if(opt == null)
			this.options = new Bundle();
		// Set before the patch lookup, so every later replay, including one triggered by a failure
		// in this same call, uses initDebug.
		debugMode = true;

		PatchInfo patchInfo = PatchManager.getInstance().getPatch(context);
		if(patchInfo != null) {
			DebugLog.info("TMSelfUpdateManager", "TMSelfUpdateManager init. has patch.");
			try {
				DebugLog.info("TMSelfUpdateManager", " >> applicationContext: " + appContext + "; yybchannelId:" +
						" " + channel + "; ITMSelfUpdateListener: " + listener + "; YYBDownloadListener: " + downloadListener + ". bundle=" + options);
				// 生成监听器代理对象
				updateListenerProxy = ListenerProxyFactory.createProxy(patchInfo.entry.classLoader, updateListener);
				downloadListenerProxy = ListenerProxyFactory.createProxy(patchInfo.entry.classLoader, downloadListener);

				int result = (Integer) callPatchMethod(patchInfo, "initDebug", context, channelId,
						updateListenerProxy, downloadListenerProxy, options);
				patchInfo.initialized = true;
				return result;
			} catch (Throwable tr) {
				DebugLog.error("TMSelfUpdateManager", "TMSelfUpdateManager init exception");
				tr.printStackTrace();
			}
		}

		DebugLog.info("TMSelfUpdateManager", "TMSelfUpdateManager initDebug. no patch. just run old version.");
		// The fallback gets the application context kept above, whatever Context the caller passed.
		return TMSelfUpdateManagerImpl.getInstance().initDebug((Application)context, channel, listener, downloadListener, opt);


	}

	/*
	 * 检查自更新信息
	 */
	public void checkSelfUpdate() throws Exception {

		// Same dispatch as the other entry points; the patch call's return value is discarded.
		PatchInfo loadPatch = PatchManager.getInstance().getPatch(context);
		if (loadPatch != null) {
			if (!loadPatch.initialized) {
				if(debugMode) {
					initDebug(context, channelId, updateListener, downloadListener, options);
				} else {
					init(context, channelId, updateListener, downloadListener, options);
				}
			}
			DebugLog.info("TMSelfUpdateManager", "TMSelfUpdateManager checkSelfUpdate. has patch.");
			callPatchMethod(loadPatch, "checkSelfUpdate");

		} else {
			TMSelfUpdateManagerImpl.getInstance().checkSelfUpdate();
		}
	}

	/*
	 * 获取当前应用宝安装状态
	 */
	public int checkYYBInstallState() throws Exception {

		PatchInfo loadPatch = PatchManager.getInstance().getPatch(context);
		if (loadPatch != null) {
			if (!loadPatch.initialized) {
				if(debugMode) {
					initDebug(context, channelId, updateListener, downloadListener, options);
				} else {
					init(context, channelId, updateListener, downloadListener, options);
				}
			}
			DebugLog.info("TMSelfUpdateManager", "TMSelfUpdateManager checkYYBInstallState. has patch.");
			// The patch method's result is cast to Integer and unboxed; a result of another type
			// throws ClassCastException to the caller.
			return (Integer) callPatchMethod(loadPatch,"checkYYBInstallState");
		} else {
			return TMSelfUpdateManagerImpl.getInstance().checkYYBInstallState();
		}
	}

	/*
	 * 检查应用宝是否已下载
	 */
	public void checkYYBDownloaded() throws Exception {

		PatchInfo loadPatch = PatchManager.getInstance().getPatch(context);
		if (loadPatch != null) {
			if (!loadPatch.initialized) {
				if(debugMode) {
					initDebug(context, channelId, updateListener, downloadListener, options);
				} else {
					init(context, channelId, updateListener, downloadListener, options);
				}
			}
			DebugLog.info("TMSelfUpdateManager", "TMSelfUpdateManager checkYYBDownloaded. has patch.");
			callPatchMethod(loadPatch, "checkYYBDownloaded");
		} else {
			TMSelfUpdateManagerImpl.getInstance().checkYYBDownloaded();
		}
	}

	/*
	 * 启动应用宝预下载
	 */
	public void startPreDownloadYYB(boolean flag) throws Exception {

		PatchInfo loadPatch = PatchManager.getInstance().getPatch(context);
		if (loadPatch != null) {
			if (!loadPatch.initialized) {
				if(debugMode) {
					initDebug(context, channelId, updateListener, downloadListener, options);
				} else {
					init(context, channelId, updateListener, downloadListener, options);
				}
			}
			DebugLog.info("TMSelfUpdateManager", "TMSelfUpdateManager startPreDownloadYYB. has patch.");
			// The flag is forwarded unchanged as the patch method's single argument.
			callPatchMethod(loadPatch, "startPreDownloadYYB", flag);
		} else {
			TMSelfUpdateManagerImpl.getInstance().startPreDownloadYYB(flag);
		}
	}

	/*
	 * 取消应用宝下载
	 */
	public void cancelYYBDownload() throws Exception {

		PatchInfo loadPatch = PatchManager.getInstance().getPatch(context);
		if (loadPatch != null) {
			if (!loadPatch.initialized) {
				if(debugMode) {
					initDebug(context, channelId, updateListener, downloadListener, options);
				} else {
					init(context, channelId, updateListener, downloadListener, options);
				}
			}
			DebugLog.info("TMSelfUpdateManager", "TMSelfUpdateManager cancelYYBDownload. has patch.");
			callPatchMethod(loadPatch, "cancelYYBDownload");
		} else {
			TMSelfUpdateManagerImpl.getInstance().cancelYYBDownload();
		}
	}

	/*
	 * 如果应用宝已下载完成,开始安装
	 */
	public void startYYBInstallIfDownloaded() {

		// Like switchLog and destroy, this catches any Throwable from the replay or the patch call
		// and only prints it.
		PatchInfo loadPatch = PatchManager.getInstance().getPatch(context);
		if (loadPatch != null) {
			try {
				if (!loadPatch.initialized) {
					if(debugMode) {
						initDebug(context, channelId, updateListener, downloadListener, options);
					} else {
						init(context, channelId, updateListener, downloadListener, options);
					}
				}
				DebugLog.info("TMSelfUpdateManager", "TMSelfUpdateManager startYYBInstallIfDownloaded. has patch.");
				callPatchMethod(loadPatch, "startYYBInstallIfDownloaded");
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			TMSelfUpdateManagerImpl.getInstance().startYYBInstallIfDownloaded();
		}
	}


	/*
	 * 初始化消息推送功能
	 */
	public void initPush(Context context, PushGetListener getLis,
			PushTouchListener touchLis) throws Exception {
		
		// Only the context and the push listeners are updated here; channel, update listeners and
		// options from an earlier init are kept, and no initialized check or init replay happens.
		this.context = context.getApplicationContext();
		this.pushGetListener = getLis;
		this.pushTouchListener = touchLis;

		PatchInfo loadPatch = PatchManager.getInstance().getPatch(this.context);
		if (loadPatch != null) {
			try {
				// The push listeners are wrapped with the patch's class loader on each call, and
				// these proxies are not stored in fields.
				callPatchMethod(loadPatch, "initPush", this.context, ListenerProxyFactory.createProxy(loadPatch.entry.classLoader, pushGetListener),
						ListenerProxyFactory.createProxy(loadPatch.entry.classLoader, pushTouchListener));
				// Set only after the patch call succeeded. callPatchMethod drops a patch whose call
				// failed; then the built-in initPush runs instead.
				if (PatchManager.getInstance().getPatch(this.context) == loadPatch) {
					loadPatch.pushInitialized = true;
					return;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		DebugLog.info("TMSelfUpdateManager", "TMSelfUpdateManager initPush. no patch. just run old version.");
		// The fallback gets the caller's context and listeners as given, not the application
		// context stored above.
		TMSelfUpdateManagerImpl.getInstance().initPush(context, getLis, touchLis);
	}

	/*
	 * 调试阶段的消息推送初始化接口
	 */
	public void initPushDebug(Context context, PushGetListener getLis, PushTouchListener touchLis) throws Exception {
		// Mirrors initPush but calls initPushDebug on the patch and on the built-in path; it
		// leaves debugMode unchanged.
		this.context = context.getApplicationContext();
		this.pushGetListener = getLis;
		this.pushTouchListener = touchLis;
		
		PatchInfo loadPatch = PatchManager.getInstance().getPatch(this.context);
		if (loadPatch != null) {
			try {
				callPatchMethod(loadPatch, "initPushDebug", this.context, ListenerProxyFactory.createProxy(loadPatch.entry.classLoader, pushGetListener),
						ListenerProxyFactory.createProxy(loadPatch.entry.classLoader, pushTouchListener));
				if (PatchManager.getInstance().getPatch(this.context) == loadPatch) {
					loadPatch.pushInitialized = true;
					return;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		DebugLog.info("TMSelfUpdateManager", "TMSelfUpdateManager initPushDebug. no patch. just run old version.");
		TMSelfUpdateManagerImpl.getInstance().initPushDebug(context, getLis, touchLis);
	}
	
	/*
	 * 在activity的onResume里调用
	 */
	public void onActivityResume() throws Exception {

		// Dispatches like the other entry points and propagates exceptions from the replayed init
		// to the caller.
		PatchInfo loadPatch = PatchManager.getInstance().getPatch(context);
		if (loadPatch != null) {
			if (!loadPatch.initialized) {
				if(debugMode) {
					initDebug(context, channelId, updateListener, downloadListener, options);
				} else {
					init(context, channelId, updateListener, downloadListener, options);
				}
			}
			DebugLog.info("TMSelfUpdateManager", "TMSelfUpdateManager onActivityResume. has patch.");
			callPatchMethod(loadPatch, "onActivityResume");
		} else {
			TMSelfUpdateManagerImpl.getInstance().onActivityResume();
		}
	}

	public void destroy() {

		// Before any init the context is null here; exceptions on the patch branch are caught, so
		// that branch never throws out of destroy.
		PatchInfo loadPatch = PatchManager.getInstance().getPatch(context);
		if (loadPatch != null) {
			try {
				if (!loadPatch.initialized) {
					if(debugMode) {
						initDebug(context, channelId, updateListener, downloadListener, options);
					} else {
						init(context, channelId, updateListener, downloadListener, options);
					}
				}
				DebugLog.info("TMSelfUpdateManager", "TMSelfUpdateManager destroy. has patch.");
				callPatchMethod(loadPatch, "destroy");
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			TMSelfUpdateManagerImpl.getInstance().destroy();
		}
	}
	
	
	/*
	 * 用上次保存的参数重新初始化
	 */
	public void reInit() {
		
		// Replays whichever init variant last ran with its saved arguments; if no init has run,
		// context is null and getApplicationContext throws, which is caught and printed.
		try {
			if(debugMode) {
				initDebug(context, channelId, updateListener, downloadListener, options);
			} else {
				init(context, channelId, updateListener, downloadListener, options);
			}
		} catch (Throwable e){
			e.printStackTrace();
		}
	}

	/*
	 * 通过反射调用补丁中的同名方法;失败时重新初始化并在本对象上重试该方法
	 */
	private Object callPatchMethod(PatchInfo loadPatch, String methodName, Object... args) {
		// Returns the patch method's result, or the result of re-running the same method on this
		// object after a failure, or null if both attempts throw.
		try {
            DebugLog.info("TMSelfUpdateManager", "\u8c03\u7528\u66f4\u65b0\u5305\u7684\u65b9\u6cd5:" + methodName);
            // Recorded before the reflective call, so the attempt is marked even if the invocation
            // fails.
            PatchManager.getInstance().markMethodCall(loadPatch, methodName);

			// Calls the entry class's static getInstance, then calls the method named methodName
			// on that object with args, matched by ReflectionHelper.
			return ReflectionHelper.on(loadPatch.entry.entryClass).invoke("getInstance").call(methodName, args).get();
		} catch (Throwable tr) {
            DebugLog.error("TMSelfUpdateManager", "callPatchMethod exception. method:" + methodName);
			tr.printStackTrace();
            // PatchManager is told of the failure before the re-init, so the re-init and the
            // re-entered method query PatchManager after that report.
            PatchManager.getInstance().onPatchFailed(loadPatch);
			try {
				// The retry replays the init variant that ran last.
				if(debugMode) {
					initDebug(context, channelId, updateListener, downloadListener, options);
				} else {
					init(context, channelId, updateListener, downloadListener, options);
				}
				// Re-enters the public method of the same name on this object and hands back its
				// result.
				return ReflectionHelper.on(this).call(methodName, args).get();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// Reached only when both the patch call and the retry threw.
		return null;
	}


}

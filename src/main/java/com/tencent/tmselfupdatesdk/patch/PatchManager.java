package com.tencent.tmselfupdatesdk.patch;

import android.content.Context;

import com.tencent.tmassistantbase.util.DebugLog;
import com.tencent.tmassistantbase.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import dalvik.system.DexClassLoader;

/**
 * Finds the patch installed in the app's files dir: tmselfupdate_patch/patch.dex and
 * tmselfupdate_patch/entry (the entry class name). The dex gets its own class loader over the
 * framework's, so it brings its own copies of the SDK types. Loaded once; after a failure
 * (loading or onPatchFailed) getPatch answers null for the rest of the process, so every call
 * falls back to the built-in path.
 */
public class PatchManager {
    private static final String TAG = "PatchManager";
    public static final String PATCH_DIR = "tmselfupdate_patch";
    public static final String PATCH_DEX = "patch.dex";
    public static final String PATCH_ENTRY = "entry";

    private static final PatchManager sInstance = new PatchManager();

    private PatchInfo mPatch;
    private boolean mFailed;
    private String mLastMethod;

    public static PatchManager getInstance() {
        return sInstance;
    }

    /**
     * null when no patch is installed, it failed, or there is no context yet.
     */
    public synchronized PatchInfo getPatch(Context context) {
        if (mPatch == null && !mFailed && context != null) {
            File dir = new File(context.getFilesDir(), PATCH_DIR);
            File dex = new File(dir, PATCH_DEX);
            File entry = new File(dir, PATCH_ENTRY);
            if (dex.exists() && entry.exists()) {
                try (InputStream in = new FileInputStream(entry)) {
                    String entryClass = new String(StreamUtils.readBytes(in), StandardCharsets.UTF_8).trim();
                    ClassLoader loader = new DexClassLoader(dex.getPath(), context.getCodeCacheDir().getPath(),
                            null, context.getClassLoader().getParent());
                    mPatch = new PatchInfo(new PatchInfo.Entry(loader, loader.loadClass(entryClass)));
                    DebugLog.info(TAG, "patch loaded, entry " + entryClass);
                } catch (Exception e) {
                    DebugLog.error(TAG, "patch load failed: " + e);
                    mFailed = true;
                }
            }
        }
        return mPatch;
    }

    public synchronized void markMethodCall(PatchInfo patch, String methodName) {
        mLastMethod = methodName;
        DebugLog.info(TAG, "patch call " + methodName);
    }

    public synchronized void onPatchFailed(PatchInfo patch) {
        DebugLog.error(TAG, "patch failed in " + mLastMethod + ", using the built-in path from now on");
        if (patch == mPatch) {
            mPatch = null;
            mFailed = true;
        }
    }
}

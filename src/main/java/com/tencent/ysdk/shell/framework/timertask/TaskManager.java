/*
 * Keeps tasks by name and starts each on one Handler over the shared background looper, which is
 * created on the first add. Each method locks the manager, so adds and removes made from different
 * threads do not race on the map.
 */
package com.tencent.ysdk.shell.framework.timertask;

import android.os.Handler;

import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.libware.file.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the added tasks periodically on YSDKSystem's background looper, one task per name.
 */
public class TaskManager {
    private static final String LOG_TAG = "YSDK_TASK";
    private static final TaskManager sInstance = new TaskManager();
    private final Map<String, BaseTask> mTasks = new HashMap<String, BaseTask>();
    private Handler mHandler;

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        return sInstance;
    }

    /**
     * A task with the same name as one already added replaces it.
     */
    public synchronized void addTask(BaseTask task) {
        // Stopping the old task first cancels its pending runs; otherwise both would keep posting
        // themselves.
        removeTask(task.getName());
        if (mHandler == null) {
            // Looper type 1 is YSDKSystem's background thread, which getLooper starts on first
            // use.
            mHandler = new Handler(YSDKSystem.getInstance().getLooper(1));
        }
        mTasks.put(task.getName(), task);
        task.start(mHandler);
        Logger.d(LOG_TAG, "addTask " + task.getName() + " every " + task.getIntervalSeconds() + "s");
    }

    public synchronized void removeTask(String name) {
        // An unknown name does nothing.
        BaseTask task = mTasks.remove(name);
        if (task != null) {
            task.stop();
            Logger.d(LOG_TAG, "removeTask " + name);
        }
    }

    public synchronized BaseTask getTaskByName(String name) {
        return mTasks.get(name);
    }
}

package com.tencent.ysdk.shell.framework.timertask;

import android.os.Handler;

/**
 * A named job that TaskManager runs every interval seconds on the background looper, the first
 * time one interval after it is added.
 */
public abstract class BaseTask {
    private final String mName;
    private final long mIntervalSeconds;
    private Handler mHandler;

    private final Runnable mLoop = new Runnable() {
        @Override
        public void run() {
            BaseTask.this.run();
            synchronized (BaseTask.this) {
                if (mHandler != null) {
                    mHandler.postDelayed(this, mIntervalSeconds * 1000);
                }
            }
        }
    };

    protected BaseTask(String name, long intervalSeconds) {
        mName = name;
        mIntervalSeconds = intervalSeconds;
    }

    public String getName() {
        return mName;
    }

    public long getIntervalSeconds() {
        return mIntervalSeconds;
    }

    public abstract void run();

    synchronized void start(Handler handler) {
        mHandler = handler;
        mHandler.postDelayed(mLoop, mIntervalSeconds * 1000);
    }

    synchronized void stop() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mLoop);
            mHandler = null;
        }
    }

    /**
     * Runs the task now instead of at its next turn; the period counts again from this run.
     */
    public synchronized void letTaskRunEarly() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mLoop);
            mHandler.post(mLoop);
        }
    }
}

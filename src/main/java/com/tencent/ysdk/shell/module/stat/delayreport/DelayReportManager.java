/*
 * Holds one process-wide queue of DelayReport objects, filled by addDelayReport and drained by
 * report. Both methods lock the instance, so adds and drains never interleave.
 */
package com.tencent.ysdk.shell.module.stat.delayreport;

import com.tencent.ysdk.module.stat.DelayReport;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues reports until the next report() call, which runs each queued one once.
 */
public class DelayReportManager {
    private static final DelayReportManager sInstance = new DelayReportManager();
    private final List<DelayReport> mReports = new ArrayList<DelayReport>();

    private DelayReportManager() {
    }

    public static DelayReportManager getInstance() {
        return sInstance;
    }

    public synchronized void addDelayReport(DelayReport report) {
        mReports.add(report);
    }

    public void report() {
        List<DelayReport> reports;
        synchronized (this) {
            // The queue is copied and cleared under the lock, then run outside it. A report added
            // during the run waits for the next call, and a slow report never blocks adders.
            reports = new ArrayList<DelayReport>(mReports);
            mReports.clear();
        }
        for (DelayReport report : reports) {
            report.report();
        }
    }
}

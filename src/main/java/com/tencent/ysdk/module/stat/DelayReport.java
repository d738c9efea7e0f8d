package com.tencent.ysdk.module.stat;

/**
 * A report kept until DelayReportManager.report runs it.
 */
public class DelayReport {
    private final Runnable mReport;

    public DelayReport(Runnable report) {
        mReport = report;
    }

    public void report() {
        mReport.run();
    }
}

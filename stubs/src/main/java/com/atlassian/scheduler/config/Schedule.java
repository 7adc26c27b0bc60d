// Stand-in for the host server's API: when a job runs.
package com.atlassian.scheduler.config;

import java.util.Date;

public class Schedule {
    private final long intervalMillis;
    private final Date firstRunTime;

    private Schedule(long intervalMillis, Date firstRunTime) {
        this.intervalMillis = intervalMillis;
        this.firstRunTime = firstRunTime;
    }

    /** First at firstRunTime (now when null), then every intervalMillis. */
    public static Schedule forInterval(long intervalMillis, Date firstRunTime) {
        return new Schedule(intervalMillis, firstRunTime);
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public Date getFirstRunTime() {
        return firstRunTime;
    }
}

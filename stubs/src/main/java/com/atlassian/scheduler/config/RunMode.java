// Stand-in for the host server's API: where a job runs.
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_LOCALLY
}

// Stand-in for the host server's API: one run of a job.
package com.atlassian.scheduler;

public interface JobRunnerRequest {
}

/*
 * Scheduler job that calls cleanup() on each given ISgCleanable in order, logging each one, and
 * reports success once the loop ends.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class SgCleanupJobRunner implements JobRunner {

    public static JobRunnerKey KEY = JobRunnerKey.of("org.tmatesoft.subgit:SgCleanupJobRunner");

    private final Logger log;
    private final ISgCleanable[] cleanable;

    public SgCleanupJobRunner(Logger log, ISgCleanable... cleanable) {
        this.log = log;
        this.cleanable = cleanable;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        // A null array or null entries are skipped.
        if (cleanable != null) {
            for (ISgCleanable cln : cleanable) {
                if (cln != null) {
                    log.info("running cleanup for '" + cln.getClass().getSimpleName() + "' service");
                    // Any Throwable from one cleanup is logged at info level and swallowed, so
                    // later services still run and the job still reports success.
                    try {
                        cln.cleanup();
                    } catch (Throwable t) {
                        log.info(t.getMessage(), t);
                    }
                }
            }
        }
        log.info("cleanup completed");
        return JobRunnerResponse.success();
    }
}

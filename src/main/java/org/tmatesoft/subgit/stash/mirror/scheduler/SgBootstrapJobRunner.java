/*
 * Job runner registered under a fixed key that, when fired by the Atlassian scheduler, makes the
 * scheduler service build or fetch its task scheduler. It reports an abort after add-on shutdown,
 * a failure if that call throws SgException, and success otherwise.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;

public class SgBootstrapJobRunner implements JobRunner {
  public static JobRunnerKey KEY = JobRunnerKey.of("org.tmatesoft.subgit:SgBootstrapJobRunner");

  private final SgTaskSchedulerService schedulerService;
  private final AtomicBoolean pluginActive;
  private final Logger log;

  public SgBootstrapJobRunner(SgTaskSchedulerService schedulerService,
                              AtomicBoolean pluginActive,
                              SgLoggerFactory loggerFactory) {
    this.schedulerService = schedulerService;
    this.pluginActive = pluginActive;

    log = loggerFactory.getLogger("bootstrap");
  }

  @Nullable
  public JobRunnerResponse runJob(@NotNull JobRunnerRequest request) {
    // The flag is shared with the code that created this runner; once it is false, every run
    // aborts without calling the service.
    if(!pluginActive.get()) {
      return JobRunnerResponse.aborted("add-on has been shut down");
    }

    try {
      // Only the call's side effect matters, so its result is discarded; an SgException is logged
      // with its stack trace and turned into a failed response instead of propagating.
      schedulerService.getScheduler();

      return JobRunnerResponse.success();
    } catch(SgException e) {
      log.error(e.getMessage(), e);

      return JobRunnerResponse.failed(e.getMessage());
    }
  }

}

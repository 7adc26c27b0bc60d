// The stand-in host's in-process implementation: one node's scheduler, a thread per job.
package standin.host;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A run that is late because the previous one still runs starts when that one ends; runs never overlap.
 */
class Jobs implements SchedulerService {
    private static final Logger log = LoggerFactory.getLogger(Jobs.class);

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, Job> jobs = new HashMap<>();
    private boolean stopped;

    private record Job(JobConfig config, ScheduledExecutorService executor) {
    }

    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    public synchronized void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        if (stopped) {
            throw new SchedulerServiceException("The scheduler is stopped");
        }
        unscheduleJob(jobId);
        Schedule schedule = jobConfig.getSchedule();
        long delay = schedule.getFirstRunTime() == null ? 0 : schedule.getFirstRunTime().getTime() - System.currentTimeMillis();
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(HostServices.threads("job " + jobId));
        // An interval of zero makes scheduleAtFixedRate throw IllegalArgumentException, whereas
        // atlassian-scheduler takes a zero interval to mean a job that runs only once.
        executor.scheduleAtFixedRate(() -> run(jobId, jobConfig), Math.max(0, delay), schedule.getIntervalMillis(), TimeUnit.MILLISECONDS);
        jobs.put(jobId, new Job(jobConfig, executor));
    }

    private void run(JobId jobId, JobConfig jobConfig) {
        JobRunner runner = runners.get(jobConfig.getJobRunnerKey());
        try {
            // The runner gets a request that carries nothing, unlike atlassian-scheduler, whose
            // JobRunnerRequest gives the job id, its config and the start time.
            log.debug("job {}: {}", jobId, runner == null ? "no runner" : runner.runJob(new JobRunnerRequest() {
            }));
        } catch (Throwable e) {
            log.warn("job " + jobId + " failed", e);
        }
    }

    public synchronized List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey jobRunnerKey) {
        List<JobDetails> found = new ArrayList<>();
        jobs.forEach((id, job) -> {
            if (job.config.getJobRunnerKey().equals(jobRunnerKey)) {
                found.add(() -> id);
            }
        });
        return found;
    }

    public synchronized void unscheduleJob(JobId jobId) {
        Job job = jobs.remove(jobId);
        if (job != null) {
            job.executor.shutdown();
        }
    }

    synchronized void stop() {
        stopped = true;
        jobs.values().forEach(job -> job.executor.shutdownNow());
        jobs.clear();
    }
}

/*
 * Wires the add-on into the Bitbucket Server lifecycle. On start it sets up SVNKit and a JGit
 * message digest, creates the data directories, starts the license manager and registers two
 * locally run scheduled jobs: cleanup and bootstrap. On stop it unschedules the cleanup job,
 * unregisters both job runners and shuts down the license manager, task scheduler and logger
 * factory. The pluginActive flag starts true and is shared with the bootstrap job runner; shutdown
 * clears it once, so a repeated stop does nothing. The checked initialization failures named in
 * onStart are only logged, so startup of the host is not aborted by them.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.eclipse.jgit.lib.Constants;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.json.SgJsonService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgBootstrapJobRunner;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskSchedulerService;
import org.tmatesoft.subgit.stash.mirror.util.SgCleanupJobRunner;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.svn.util.SVNDebugLogAdapter;
import org.tmatesoft.svn.util.SVNLogType;
import org.tmatesoft.translator.b.g;
import org.tmatesoft.translator.util.f;
import org.tmatesoft.translator.util.p;

public class SgPluginManager implements LifecycleAware {

    public static final String PLUGIN_FQ_NAME = "org.tmatesoft.subgit.stash-svn-importer";
    /**
     * 1000 * 60 * 5 = 300000 ms, five minutes; also used as the initial delay, so the first
     * cleanup runs one interval after start.
     */
    private static final long CLEANUP_INTERVAL = 1000 * 60 * 5;
    /**
     * A fixed id lets shutdown unschedule exactly the job that scheduleRegularCleanup scheduled.
     */
    private static final JobId CLEANUP_JOB_ID = JobId.of("org.tmatesoft.subgit:cleanup");

    /**
     * 10000 ms: the bootstrap job first fires ten seconds after start.
     */
    public static final int BOOTSTRAP_DELAY = 1000 * 10;
    /**
     * 180000 ms: after its first run the bootstrap job repeats every three minutes.
     */
    public static final int BOOTSTRAP_INTERVAL = 1000 * 60 * 3;

    /**
     * Package-private; handed to the cleanup job runner and used by the SVNKit debug adapter as
     * well as by this class.
     */
    final Logger log;

    private final SgTaskSchedulerService taskSchedulerService;
    private final ApplicationPropertiesService applicationPropertiesService;
    private final SgLoggerFactory loggerFactory;
    private final SgJsonService jsonService;
    private final SgLicenseManager licenseManager;
    private final SchedulerService schedulerService;
    /**
     * The same instance is passed to SgBootstrapJobRunner, so both see the value that shutdown
     * clears.
     */
    private final AtomicBoolean pluginActive;

    public SgPluginManager(ApplicationPropertiesService applicationPropertiesService,
                           SgLoggerFactory loggerFactory,
                           SgTaskSchedulerService taskSchedulerService,
                           SgJsonService jsonService,
                           SgLicenseManager licenseManager,
                           SchedulerService schedulerService) {
        this.log = loggerFactory.getLogger("manager");
        this.applicationPropertiesService = applicationPropertiesService;
        this.loggerFactory = loggerFactory;
        this.jsonService = jsonService;
        this.licenseManager = licenseManager;
        this.schedulerService = schedulerService;
        this.taskSchedulerService = taskSchedulerService;
        this.pluginActive = new AtomicBoolean(true);
        log.info("SgPluginManager INSTANCE CREATED");
    }

    @Override
    public void onStart() {
        log.info("ON START");
        // Only the exception types listed in the catch are handled; any other exception propagates
        // out of onStart.
        try {
            initializePlugin();
        } catch (f | IOException | SgException e) {
            log.info("Failed to initialize plugin", e);
        }
        log.info("instance registered within event publisher");
    }

    @Override
    public void onStop() {
        log.info("ON STOP");
        try {
            shutdown();
            log.info("plugin shut down");
        } finally {
            log.info("plugin unregistered from event publishers");
        }
    }

    private void shutdown() {
        // getAndSet returns the old value and clears it atomically, so only the first of repeated
        // or concurrent stops runs the teardown.
        if (!pluginActive.getAndSet(false)) {
            return;
        }

        // Each step has its own catch so one failure does not skip the rest; the logger factory,
        // which supplied log, is shut last. The next start registers and schedules the jobs again.
        try {
            schedulerService.unscheduleJob(CLEANUP_JOB_ID);
            schedulerService.unregisterJobRunner(SgCleanupJobRunner.KEY);
            schedulerService.unregisterJobRunner(SgBootstrapJobRunner.KEY);
        } catch (Throwable t) {
            log.error("failed to unregister jobs", t);
        }

        try {
            licenseManager.onStop();
        } catch (Throwable t) {
            log.error("failed to shutdown license manager", t);
        }

        try {
            taskSchedulerService.shutdown();
        } catch (Throwable t) {
            log.error("failed to shutdown task scheduler service", t);
        }

        try {
            loggerFactory.shutdown();
        } catch (Throwable t) {
            log.error("failed to shutdown logger factory");
        }
    }

    /**
     * Steps run in this order, and an exception at any step skips the rest, so neither job gets
     * registered or scheduled.
     */
    private void initializePlugin() throws f, IOException, SgException {
        log.info("add-on init sequence started");

        configureSVNKit();
        initializeHashProvider();
        initializePlatform();

        g.b("subgit/stash.config");
        org.tmatesoft.translator.g.g.a();
        licenseManager.onStart(taskSchedulerService);
        scheduleRegularCleanup();
        scheduleRepositoriesUpgradeOrSync();
    }

    private void scheduleRegularCleanup() {
        // The runner is registered before the job is scheduled so the key has a runner when it
        // fires; if scheduling throws, the runner stays registered and the failure is only logged.
        schedulerService.registerJobRunner(SgCleanupJobRunner.KEY, new SgCleanupJobRunner(log, jsonService, taskSchedulerService));
        try {
            JobConfig jobConfig = JobConfig.forJobRunnerKey(SgCleanupJobRunner.KEY)
                    .withRunMode(RunMode.RUN_LOCALLY)
                    .withSchedule(Schedule.forInterval(CLEANUP_INTERVAL, new Date(System.currentTimeMillis() + CLEANUP_INTERVAL)));
            schedulerService.scheduleJob(CLEANUP_JOB_ID, jobConfig);
            log.info("regular cleanup job scheduled");
        } catch (SchedulerServiceException e) {
            log.info(e.getMessage(), e);
        }
    }

    private void scheduleRepositoriesUpgradeOrSync() {
        // Jobs still scheduled under the SubGitSyncJobRunner key are unscheduled one by one before
        // the bootstrap job is set up; that key's runner is not unregistered here.
        List<JobDetails> legacyJobs = schedulerService.getJobsByJobRunnerKey(JobRunnerKey.of("org.tmatesoft.subgit:SubGitSyncJobRunner"));
        if (!legacyJobs.isEmpty()) {
            log.info("there are legacy sync jobs present: " + legacyJobs.size());
            for (final JobDetails j : legacyJobs) {
                schedulerService.unscheduleJob(j.getJobId());
                log.info("legacy sync job unscheduled: " + j.getJobId());
            }
        }

        // The runner receives the pluginActive instance that shutdown later sets to false.
        schedulerService.registerJobRunner(SgBootstrapJobRunner.KEY, new SgBootstrapJobRunner(taskSchedulerService, pluginActive, loggerFactory));
        try {
            // Joda time: now plus 10000 ms, converted to a java.util.Date for the schedule.
            DateTime firstScheduledRunTime = DateTime.now().plusMillis(BOOTSTRAP_DELAY);
            JobConfig jobConfig = JobConfig.forJobRunnerKey(SgBootstrapJobRunner.KEY)
                    .withRunMode(RunMode.RUN_LOCALLY)
                    .withSchedule(Schedule.forInterval(BOOTSTRAP_INTERVAL, firstScheduledRunTime.toDate()));
            schedulerService.scheduleJob(JobId.of("org.tmatesoft.subgit:bootstrap"), jobConfig);
            log.info("bootstrap scheduled");
        } catch (SchedulerServiceException e) {
            log.info(e.getMessage(), e);
        }
    }

    /**
     * Makes up to 16 attempts to obtain a message digest from JGit's Constants and returns on the
     * first non-null one. A null result or any Throwable counts as a failed attempt, and if all 16
     * fail it returns without error.
     */
    public static void initializeHashProvider() {
        for (int i = 0; i < 16; i++) {
            try {
                if (Constants.newMessageDigest() == null) {
                    continue;
                } else {
                    return;
                }
            } catch (Throwable e) {
                // ignore, try again
            }
        }
    }

    private void configureSVNKit() {
        // Registers SVNKit's repository factories for the file, svn and http/DAV access schemes.
        FSRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        DAVRepositoryFactory.setup();

        // This is a JVM-wide system property, so it affects every SVNKit user in the same JVM.
        System.setProperty("svnkit.http.methods", "Basic,Digest,NTLM,Negotiate");

        // Replaces SVNKit's default debug log for the whole JVM; every message goes to this
        // plugin's logger at debug level, whatever level SVNKit passes.
        SVNDebugLog.setDefaultLog(new SVNDebugLogAdapter() {
            @Override
            public void log(SVNLogType logType, String message, byte[] bytes) {
                // The byte payload is decoded with the platform default charset.
                log.debug(message + " : " + new String(bytes));
            }

            @Override
            public void log(SVNLogType logType, String message, Level level) {
                log.debug(message);
            }

            @Override
            public void log(SVNLogType logType, Throwable throwable, Level level) {
                // With a null throwable the message logged is "error".
                log.debug(throwable != null ? throwable.getMessage() : "error", throwable);
            }
        });
    }

    private void initializePlatform() {
        // For a data dir D this creates D/subgit/etc and D/subgit/usr; mkdirs results are ignored,
        // and existing directories are left as they are.
        File dataDir = applicationPropertiesService.getDataDir();
        File subgitDir = new File(dataDir, "subgit");
        File etc = new File(subgitDir, "etc");
        File usr = new File(subgitDir, "usr");

        etc.mkdirs();
        usr.mkdirs();

        p.b(etc);
        p.c(usr);
    }
}

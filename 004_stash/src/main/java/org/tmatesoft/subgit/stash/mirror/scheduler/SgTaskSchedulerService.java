package org.tmatesoft.subgit.stash.mirror.scheduler;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.concurrent.LockService;
import com.atlassian.bitbucket.topic.TopicService;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.util.ISgCleanable;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;

/**
 * Task scheduler service shared across entire cluster
 */

public class SgTaskSchedulerService implements ISgCleanable {

    private static final int SCHEDULER_SHUTDOWN_TIMEOUT = 25000;
    private static final String MASTER_LOCK_NAME = "org.tmatesoft.subgit.stash.mirror.masterLock";

    private static final long MIN_HEARTBEAT_INTERVAL = 10000;
    private static final long MAX_HEARTBEAT_INTERVAL = 20000;
    private static final long HEARTBEAT_DB_WRITE_DELAY = 2000;
    private static final long HEARTBEAT_DB_READ_DELAY = 1000;

    final SgLoggerFactory loggerFactory;
    final SgTaskFactoryService taskFactoryService;

    final ClusterService clusterService;
    final Logger logger;
    final TopicService topicService;
    final ActiveObjects ao;
    final LockService lockService;

    private final ExecutorService executorService;
    private Heartbeat heartbeat;
    /**
     * Written by shutdown() and read by callers of getScheduler() on other threads, so it must
     * stay volatile.
     */
    private volatile boolean isShutdown;

    public SgTaskSchedulerService(SgLoggerFactory loggerFactory, SgTaskFactoryService taskFactoryService,
                                  ClusterService clusterService, TopicService topicService, LockService lockService,
                                  ActiveObjects ao, ExecutorService executorService) {
        this.loggerFactory = loggerFactory;
        this.taskFactoryService = taskFactoryService;

        this.clusterService = clusterService;
        this.logger = loggerFactory.getLogger("cluster");
        this.lockService = lockService;
        this.topicService = topicService;
        this.ao = ao;
        this.executorService = executorService;

        this.isShutdown = false;
        this.heartbeat = new Heartbeat();
    }

    /**
     * Returns the active master scheduler, or initializes the heartbeat
     * on the executor and waits for the resulting scheduler otherwise.
     *
     * @return current task scheduler instance
     */
    public ISgTaskScheduler getScheduler() throws SgException {
        // Checked first so that a service that has been shut down never submits a new heartbeat
        // initialisation.
        if (isShutdown) {
            throw new SgException("task scheduler service has been shut down");
        }
        ISgTaskScheduler scheduler = heartbeat.getActiveMasterScheduler();
        if (scheduler != null) {
            log("Heartbeat is running, master scheduler is active");
            return scheduler;
        }
        // This caller blocks without a timeout until the task submitted to the executor completes
        // the future.
        CompletableFuture<ISgTaskScheduler> future = new CompletableFuture<>();

        executorService.submit(new HeartbeatInit(heartbeat, future));
        try {
            return future.get();
        } catch (InterruptedException e) {
            log("Completable future interrupted", e);
            // An interrupt is reported as an SgException that carries only the message text.
            throw new SgException("Failed to update task scheduler: " + e.getMessage());
        } catch (ExecutionException e) {
            log("Failed to update task scheduler", e);
            // Unwrap the cause so callers see the task's own failure rather than the
            // ExecutionException wrapper.
            throw SgException.wrap(e.getCause());
        }
    }

    /**
     * Returns true if currently running scheduler instance is master
     * scheduler.
     *
     * @return true if current instance is master scheduler
     */
    public boolean isMasterScheduler() {
        try {
            // "Master" means the returned scheduler is an SgTaskScheduler. Any SgException,
            // including one after shutdown, counts as not master.
            return getScheduler() instanceof SgTaskScheduler;
        } catch (SgException e) {
            return false;
        }
    }

    public void shutdown() {
        isShutdown = true;
        log("task scheduler service shutdown");
        heartbeat.shutdown();
    }

    @Override
    public void cleanup() {
        heartbeat.cleanup();
    }

    /**
     * These logging helpers swallow any Throwable so that a failing logger can never break
     * scheduling or the callers.
     */
    final void log(String message) {
        try {
            logger.info(message);
        } catch (Throwable e) {
            // ignore
        }
    }

    final void logError(String message) {
        try {
            logger.error(message);
        } catch (Throwable e) {
            // ignore
        }
    }

    final void log(String message, Throwable e) {
        try {
            logger.error(message, e);
        } catch (Throwable e2) {
            // ignore
        }
    }

    /**
     * Reports an unknown master if the table cannot be read or holds no records. Otherwise the
     * node with the newest timestamp is reported.
     */
    public SgClusterStatus getClusterStatus() {
        String node = clusterService.getNodeId();
        Map<String, SgMasterRecord> recordsMap;

        //read master records table
        try {
            recordsMap = heartbeat.readMasterRecordsMap();
        } catch (Throwable e) {
            this.logger.error("failed to read master record", e);
            return SgClusterStatus.unknownMaster(node);
        }

        SgMasterRecord masterRecord = null;
        for (SgMasterRecord record : recordsMap.values()) {
            // A strict comparison keeps the first record seen when timestamps are equal. For
            // example, A=1000 and B=1500 selects B.
            if (masterRecord == null || record.getTimestamp() > masterRecord.getTimestamp()) {
                masterRecord = record; //record with max timestamp wins
            }
        }
        if (masterRecord != null) {
            return SgClusterStatus.build(masterRecord.getNode(), node);
        } else {
            this.logger.error("no master record has been found");
        }
        return SgClusterStatus.unknownMaster(node);
    }
}

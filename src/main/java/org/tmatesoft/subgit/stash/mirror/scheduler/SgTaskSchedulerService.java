/*
 * Elects one cluster node as master through a shared table of per-node heartbeat records. Callers
 * get either a real SgTaskScheduler on the master or an SgProxyTaskScheduler elsewhere.
 * getScheduler returns the cached scheduler while the last seen master record is unexpired;
 * otherwise it submits a HeartbeatInit job with a future to the executor and blocks on that
 * future. Each beat runs under the cluster-wide lock: it reads all records and picks the freshest
 * unexpired one. It then either follows that node, or writes this node's record and deletes all
 * others. Replacing a scheduler stops the previous one, and shutdown stops the heartbeat and
 * removes a master's record.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.concurrent.LockService;
import com.atlassian.bitbucket.topic.TopicService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.scheduler.proxy.SgProxyTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.tasks.SgBootstrapSchedule;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.util.ISgCleanable;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;

/**
 * Task scheduler service shared across entire cluster
 */

public class SgTaskSchedulerService implements ISgCleanable {

    /**
     * Milliseconds stop() waits for a started master scheduler to report that it has shut down.
     */
    private static final int SCHEDULER_SHUTDOWN_TIMEOUT = 25000;
    private static final String MASTER_LOCK_NAME = "org.tmatesoft.subgit.stash.mirror.masterLock";

    /**
     * Each beat draws its interval uniformly from 10000 to 20000 ms inclusive; the maximum also
     * bounds how long a beat waits for the master lock.
     */
    private static final long MIN_HEARTBEAT_INTERVAL = 10000;
    private static final long MAX_HEARTBEAT_INTERVAL = 20000;
    /**
     * Both delays pad a record's expiry: a record with timestamp T and interval 15000 counts as
     * live until T + 15000 + 2000 + 1000 = T + 18000.
     */
    private static final long HEARTBEAT_DB_WRITE_DELAY = 2000;
    static final long HEARTBEAT_DB_READ_DELAY = 1000;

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
     * Volatile because getScheduler may read it on any thread while shutdown sets it on another.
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
        if (isShutdown) {
            throw new SgException("task scheduler service has been shut down");
        }
        // Fast path: no executor round trip while the master seen at the last beat is still within
        // its expiry.
        ISgTaskScheduler scheduler = heartbeat.getActiveMasterScheduler();
        if (scheduler != null) {
            log("Heartbeat is running, master scheduler is active");
            return scheduler;
        }
        CompletableFuture<ISgTaskScheduler> future = new CompletableFuture<>();

        executorService.submit(new HeartbeatInit(heartbeat, future));
        try {
            return future.get();
        } catch (InterruptedException e) {
            log("Completable future interrupted", e);
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see it.
            Thread.currentThread().interrupt();
            throw new SgException("Failed to update task scheduler: " + e.getMessage());
        } catch (ExecutionException e) {
            log("Failed to update task scheduler", e);
            // Rethrows the failure from the heartbeat job rather than the ExecutionException
            // wrapper.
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
            // This may trigger a full beat when no scheduler is active, and any failure, including
            // after shutdown, is reported as not master.
            return getScheduler() instanceof SgTaskScheduler;
        } catch (SgException e) {
            return false;
        }
    }

    public void shutdown() {
        // Set before the heartbeat stops, so new getScheduler calls fail instead of starting a
        // fresh beat.
        isShutdown = true;
        log("task scheduler service shutdown");
        heartbeat.shutdown();
    }

    @Override
    public void cleanup() {
        heartbeat.cleanup();
    }

    /**
     * Logging failures are swallowed so that they never abort a beat, a shutdown or a status read.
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

    /**
     * Unlike the one-argument log, this overload writes at error level.
     */
    final void log(String message, Throwable e) {
        try {
            logger.error(message, e);
        } catch (Throwable e2) {
            // ignore
        }
    }

    /**
     * Reads the table without the master lock and without checking expiry, so an expired record
     * can still be reported as master.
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
            // The strict comparison keeps the first of two records with equal timestamps, in map
            // iteration order.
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

    /**
     * Master election. Only the master keeps a fresh record in the SvnMirrorMaster table and
     * refreshes it every 10 to 20 s; each beat runs under the master lock, and the freshest record
     * wins. The master runs SgTaskScheduler and bootstraps the global scope, every other node runs
     * SgProxyTaskScheduler.
     */
    class Heartbeat {

        final SgTaskSchedulerService service = SgTaskSchedulerService.this;

        /**
         * Volatile so getActiveMasterScheduler and cleanup can read it without taking the monitor.
         */
        private volatile ISgTaskScheduler scheduler;
        /**
         * The master seen at the last beat counts as alive until then.
         */
        private volatile long activeUntil;
        /**
         * Guarded by this object's monitor, as are interval and stopped.
         */
        private Thread thread;
        private long interval;
        private boolean stopped;

        ISgTaskScheduler getActiveMasterScheduler() {
            // Returns null once the master's expiry passes, and always after shutdown, which sets
            // activeUntil to 0.
            return System.currentTimeMillis() < activeUntil ? scheduler : null;
        }

        /**
         * Starts the heartbeat thread on the first call, then beats at once.
         */
        synchronized ISgTaskScheduler init() {
            // Once stopped, no thread is started and the following beat throws.
            if (thread == null && !stopped) {
                // Daemon, so this thread never keeps the JVM alive.
                thread = new Thread(this::beatPeriodically, "sg-heartbeat");
                thread.setDaemon(true);
                thread.start();
            }
            return beat();
        }

        /**
         * The thread cannot enter its first wait until init releases the monitor, so interval is
         * already set by init's beat and wait(0), which would block indefinitely, is avoided.
         */
        private void beatPeriodically() {
            while (true) {
                synchronized (this) {
                    try {
                        // wait releases the monitor, so shutdown's notifyAll can wake the thread
                        // at once and the stopped check below then ends the loop.
                        wait(interval);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (stopped) {
                        return;
                    }
                }
                try {
                    // Called outside the synchronized block, and any error is only logged, so one
                    // failed beat does not end the loop.
                    beat();
                } catch (Throwable e) {
                    log("heartbeat failed", e);
                }
            }
        }

        /**
         * Lets SgException and InterruptedException escape without being declared; callers such as
         * getScheduler see them through the future.
         */
        @SneakyThrows
        private synchronized ISgTaskScheduler beat() {
            if (stopped) {
                throw new SgException("task scheduler service has been shut down");
            }
            ISgTaskScheduler previous = scheduler;
            String node = clusterService.getNodeId();
            // A new interval for every beat; it is written into this node's record, so other nodes
            // compute its expiry from it.
            interval = ThreadLocalRandom.current().nextLong(MIN_HEARTBEAT_INTERVAL, MAX_HEARTBEAT_INTERVAL + 1);

            Lock lock = lockService.getLock(MASTER_LOCK_NAME);
            // A failed lock attempt throws before anything is read, leaving the current scheduler
            // and activeUntil unchanged.
            if (!lock.tryLock(MAX_HEARTBEAT_INTERVAL, TimeUnit.MILLISECONDS)) {
                throw new SgException("failed to obtain the master lock");
            }
            try {
                Map<String, SgMasterRecord> records = readMasterRecordsMap();
                long now = System.currentTimeMillis();
                SgMasterRecord master = null;
                for (SgMasterRecord record : records.values()) {
                    // Expired records are skipped, for example a record with timestamp 100000 and
                    // interval 15000 expires at 118000 and is ignored at now = 119000; equal
                    // timestamps keep the first found.
                    if (now <= expiry(record) && (master == null || record.getTimestamp() > master.getTimestamp())) {
                        master = record;
                    }
                }

                // Another node holds the freshest live record, so this node follows it; otherwise,
                // when no record is live or the freshest is this node's own, this node takes or
                // keeps the master role.
                if (master != null && !master.getNode().equals(node)) {
                    activeUntil = expiry(master);
                    if (!(scheduler instanceof SgProxyTaskScheduler)) {
                        log("master node: " + master.getNode());
                        scheduler = new SgProxyTaskScheduler(node, topicService, loggerFactory.getLogger("scheduler"));
                    }
                } else {
                    // Removing this node's entry leaves only other nodes' records in the map, and
                    // those are deleted below.
                    SgMasterRecord record = records.remove(node);
                    if (record == null) {
                        record = ao.executeInTransaction(new CreateIntervalRecordCallback(this, interval));
                    } else {
                        ao.executeInTransaction(new UpdateMasterRecordCallback(this, record, interval));
                    }
                    if (!records.isEmpty()) {
                        ao.executeInTransaction(new DeleteInactiveRecordsCallback(this, records.values(), Collections.emptyList()));
                    }
                    // UpdateMasterRecordCallback changes this same object, so expiry here already
                    // uses the refreshed timestamp and interval.
                    activeUntil = expiry(record);
                    // A new master scheduler is built and the global scope bootstrapped only when
                    // this node becomes master, not on every beat.
                    if (!(scheduler instanceof SgTaskScheduler)) {
                        log("this node is master: " + node);
                        SgTaskScheduler taskScheduler = new SgTaskScheduler(loggerFactory, taskFactoryService, topicService);
                        scheduler = taskScheduler;
                        taskScheduler.bootstrap(SgMirrorScope.global(), SgBootstrapSchedule.scheduled());
                    }
                }
            } finally {
                lock.unlock();
            }

            // Runs after the master lock is released, so waiting for an old master scheduler does
            // not block other nodes' beats.
            if (previous != scheduler) {
                stop(previous);
            }
            return scheduler;
        }

        private long expiry(SgMasterRecord record) {
            return record.getTimestamp() + record.getInterval() + HEARTBEAT_DB_WRITE_DELAY + HEARTBEAT_DB_READ_DELAY;
        }

        /**
         * Waits up to 25 s for a master scheduler that has started to finish its tasks.
         */
        private void stop(ISgTaskScheduler old) throws InterruptedException {
            if (old instanceof SgTaskScheduler) {
                SgTaskScheduler taskScheduler = (SgTaskScheduler) old;
                // Read before shutdown(), which returns the monitor that is then waited on; only a
                // scheduler that had started and is not yet shut down is awaited, for at most 25
                // s.
                boolean started = taskScheduler.state != State.NOT_RUNNING;
                Object monitor = taskScheduler.shutdown();
                synchronized (monitor) {
                    if (started && !taskScheduler.isShutdown()) {
                        monitor.wait(SCHEDULER_SHUTDOWN_TIMEOUT);
                    }
                }
            } else if (old instanceof SgProxyTaskScheduler) {
                ((SgProxyTaskScheduler) old).shutdown();
            }
        }

        /**
         * Stops the heartbeat and the scheduler; a master then drops its record so that another
         * node can take over at once.
         */
        void shutdown() {
            ISgTaskScheduler old;
            // Taking the monitor waits for any beat in progress, and notifyAll wakes the periodic
            // thread so that it sees stopped.
            synchronized (this) {
                stopped = true;
                notifyAll();
                old = scheduler;
                // Cleared under the monitor so getActiveMasterScheduler returns null immediately,
                // before the old scheduler has finished stopping.
                scheduler = null;
                activeUntil = 0;
            }
            try {
                stop(old);
                if (old instanceof SgTaskScheduler) {
                    // Only a node that was master deletes its own record; a proxy node has none to
                    // remove.
                    ao.executeInTransaction(new DeleteNodeRecordCallback(this));
                }
            } catch (Throwable e) {
                log("failed to shut down the task scheduler", e);
            }
        }

        void cleanup() {
            // Read once into a local, so a concurrent shutdown that clears the field cannot cause
            // a null call.
            ISgTaskScheduler current = scheduler;
            if (current != null) {
                current.cleanup();
            }
        }

        Map<String, SgMasterRecord> readMasterRecordsMap() {
            return mapNodeToRecord(Arrays.asList(ao.executeInTransaction(new ReadMasterRecordsCallback(this))));
        }

        /**
         * A new mutable map, keyed by node id.
         */
        Map<String, SgMasterRecord> mapNodeToRecord(Collection<SgMasterRecord> records) {
            // When several records share a node id, the last one read overwrites the earlier ones.
            Map<String, SgMasterRecord> map = new HashMap<>();
            for (SgMasterRecord record : records) {
                map.put(record.getNode(), record);
            }
            return map;
        }
    }
}

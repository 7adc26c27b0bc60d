/*
 * Drives a task scheduler on a master node through cluster topics: requests are published, and the
 * replies that arrive in onMessage update local state. Snapshot requests fill per-scope,
 * per-thread blocking queues handed out by obtainQueue, while releaseQueue only marks a scope, and
 * cleanup or shutdown publishes the release later. A scheduled task moves from pendingTasks, keyed
 * by schedule message id, to scheduledTasks, keyed by the master's task id, and leaves it on
 * completion. Queue state is guarded by this object; every other map is guarded by its own
 * monitor.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler.proxy;

import com.atlassian.bitbucket.topic.MessageEvent;
import com.atlassian.bitbucket.topic.TopicListener;
import com.atlassian.bitbucket.topic.TopicService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.scheduler.ISgConsole;
import org.tmatesoft.subgit.stash.mirror.scheduler.ISgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.ISgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskSchedulerSnapshot;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScope;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgCancelTaskMessage;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgClusterMessage;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgConsoleMessage;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgRequestSnapshotMessage;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgScheduleTaskMessage;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgSnapshotMessage;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgTaskCancelledMessage;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgTaskCompletedMessage;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgTaskScheduledMessage;
import org.tmatesoft.subgit.stash.mirror.tasks.SgPushTaskParameters;
import org.tmatesoft.subgit.stash.mirror.util.SgTextUtil;

public class SgProxyTaskScheduler implements TopicListener, ISgTaskScheduler {

    /**
     * Milliseconds that cancelTask waits for the cancelled reply before it throws.
     */
    private static final long CANCEL_TASK_TIMEOUT = 5000;
    /**
     * Ten seconds, in milliseconds, during which a released scope keeps its cached snapshot. An
     * obtainQueue in that window reuses the cache and cancels the release; the first cleanup after
     * it drops the cache and tells the master.
     */
    private static final long QUEUE_TTL = 1000 * 10;

    private static final String SNAPSHOT_TOPIC = "org.tmatesoft.subgit.stash.mirror.topic:snapshot";
    private static final String TASK_COMPLETED_TOPIC = "org.tmatesoft.subgit.stash.mirror.topic:taskCompleted";
    private static final String TASK_SCHEDULED_TOPIC = "org.tmatesoft.subgit.stash.mirror.topic:taskScheduled";
    private static final String TASK_STARTED_TOPIC = "org.tmatesoft.subgit.stash.mirror.topic:taskStarted";
    private static final String TASK_CANCELLED_TOPIC = "org.tmatesoft.subgit.stash.mirror.topic:taskCancelled";
    private static final String CONSOLE_TOPIC = "org.tmatesoft.subgit.stash.mirror.topic:console";
    /**
     * This topic and the next three are only published to; the constructor subscribes to the other
     * six.
     */
    private static final String OBTAIN_QUEUE_TOPIC = "org.tmatesoft.subgit.stash.mirror.topic:obtainQueue";
    private static final String RELEASE_QUEUE_TOPIC = "org.tmatesoft.subgit.stash.mirror.topic:releaseQueue";
    private static final String SCHEDULE_TASK_TOPIC = "org.tmatesoft.subgit.stash.mirror.topic:scheduleTask";
    private static final String CANCEL_TASK_TOPIC = "org.tmatesoft.subgit.stash.mirror.topic:cancelTask";

    private final TopicService topicService;

    /**
     * Each thread that obtained a scope has its own queue, and every snapshot for that scope is
     * put into all of them. A thread calling obtainQueue twice for one scope gets the same queue
     * back.
     */
    private final Map<SgTaskScope, Map<Thread, BlockingQueue<SgTaskSchedulerSnapshot>>> pollQueues;
    private final Map<SgTaskScope, SgTaskSchedulerSnapshot> snapshots;
    /**
     * Maps a scope to the time, in milliseconds, when its last queue was released; an entry means
     * a release is due but not yet published.
     */
    private final Map<SgTaskScope, Long> releasedPollQueues;
    private final Logger logger;
    /**
     * Keyed by schedule message id, which the scheduled reply returns as its source message id.
     */
    private final Map<Long, SgProxyTask> pendingTasks;
    /**
     * Keyed by the task id the master assigned; snapshot, started and completed messages look
     * tasks up here.
     */
    private final Map<Long, SgProxyTask> scheduledTasks;
    /**
     * Completions that came before their scheduled reply (another topic), keyed by task id and
     * guarded by scheduledTasks.
     */
    private final Map<Long, SgTaskCompletedMessage> earlyCompletions = new HashMap<Long, SgTaskCompletedMessage>();
    /**
     * Keyed by schedule message id, and looked up by the task id of incoming console messages.
     */
    private final Map<Long, ISgConsole> consoles;
    private final Map<Long, TaskCancellationInfo> cancelledTasks;
    private final Collection<String> subscriptionIds;
    /**
     * onMessage skips any message whose destination is set to a different id.
     */
    private final String nodeId;

    public SgProxyTaskScheduler(String nodeId, TopicService topicService, Logger logger) {
        this.topicService = topicService;
        this.logger = logger;
        this.nodeId = nodeId;

        this.pollQueues = new HashMap<SgTaskScope, Map<Thread, BlockingQueue<SgTaskSchedulerSnapshot>>>();
        this.snapshots = new HashMap<SgTaskScope, SgTaskSchedulerSnapshot>();
        this.pendingTasks = new HashMap<Long, SgProxyTask>();
        this.scheduledTasks = new HashMap<Long, SgProxyTask>();
        this.cancelledTasks = new HashMap<Long, TaskCancellationInfo>();
        this.consoles = new HashMap<Long, ISgConsole>();

        this.subscriptionIds = new ArrayList<String>();
        this.releasedPollQueues = new HashMap<SgTaskScope, Long>();

        // Every map is created before subscribing, so onMessage finds them in place once
        // deliveries start.
        subscriptionIds.add(topicService.subscribe(SNAPSHOT_TOPIC, this));
        subscriptionIds.add(topicService.subscribe(TASK_COMPLETED_TOPIC, this));
        subscriptionIds.add(topicService.subscribe(TASK_SCHEDULED_TOPIC, this));
        subscriptionIds.add(topicService.subscribe(TASK_STARTED_TOPIC, this));
        subscriptionIds.add(topicService.subscribe(TASK_CANCELLED_TOPIC, this));
        subscriptionIds.add(topicService.subscribe(CONSOLE_TOPIC, this));
    }

    @Override
    public synchronized BlockingQueue<SgTaskSchedulerSnapshot> obtainQueue(SgTaskScope scope) {
        logS(scope, "queue requested");

        SgTaskSchedulerSnapshot snapshot = snapshots.get(scope);

        // Removing the mark, rather than just reading it, cancels a release that cleanup has not
        // yet published.
        boolean released = releasedPollQueues.remove(scope) != null;
        // Example: a scope released 4 s ago still has its cache, so the cached snapshot is queued
        // at once and a fresh one is requested as well. A scope never seen before has no cache, so
        // only the request is sent.
        boolean requestSnapshot = released || snapshot == null;

        if (!pollQueues.containsKey(scope)) {
            pollQueues.put(scope, new HashMap<Thread, BlockingQueue<SgTaskSchedulerSnapshot>>());
        }

        BlockingQueue<SgTaskSchedulerSnapshot> queue;

        if (pollQueues.get(scope).containsKey(Thread.currentThread())) {
            queue = pollQueues.get(scope).get(Thread.currentThread());
        } else {
            queue = new LinkedBlockingQueue<SgTaskSchedulerSnapshot>();
            pollQueues.get(scope).put(Thread.currentThread(), queue);
        }

        if (snapshot != null) {
            logS(scope, "snapshot from cache");

            try {
                // The queue is unbounded, so put does not block while this monitor is held; the
                // cached copy is available to the caller before the master replies.
                queue.put(snapshot);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        if (requestSnapshot) {
            logS(scope, "snapshot requested from the master");

            // The reply comes back on the snapshot topic, and it is only kept because pollQueues
            // already holds this scope.
            topicService.publish(OBTAIN_QUEUE_TOPIC, new SgRequestSnapshotMessage(scope));
        }

        return queue;
    }

    @Override
    public synchronized void releaseQueue(SgTaskScope scope) {
        logS(scope, "queue released");

        if (pollQueues.containsKey(scope)) {
            pollQueues.get(scope).remove(Thread.currentThread());

            // The scope is only marked once its last thread leaves; any other threads keep
            // receiving snapshots.
            if (pollQueues.get(scope).isEmpty()) {
                pollQueues.remove(scope);

                logS(scope, "scheduling for release");
                releasedPollQueues.put(scope, System.currentTimeMillis());
            }
        } else {
            // A release for a scope with no queues is still marked, so cleanup publishes a release
            // for it.
            releasedPollQueues.put(scope, System.currentTimeMillis());
        }
    }

    @Override
    public void refresh() {
        // do nothing
    }

    @Override
    public ISgTask schedule(SgTaskScope scope, String label, Serializable parameters) {
        SgScheduleTaskMessage message = new SgScheduleTaskMessage(scope, label, parameters);
        SgProxyTask task = new SgProxyTask(scope, this);

        // The task is registered before the request is published, so a fast scheduled reply finds
        // it.
        synchronized (pendingTasks) {
            pendingTasks.put(message.getMessageId(), task);
        }

        if (parameters instanceof SgPushTaskParameters) {
            SgPushTaskParameters pushParameters = (SgPushTaskParameters) parameters;

            synchronized (consoles) {
                // The console is keyed by the schedule message id; console messages are matched
                // against that key by their task id.
                consoles.put(message.getMessageId(), pushParameters.getConsole());
            }
        }

        topicService.publish(SCHEDULE_TASK_TOPIC, message);
        // Blocks up to 25 s for the scheduled reply, and throws if none comes or if it carries an
        // error.
        task.waitForSchedule();
        return task;
    }

    @Override
    @SneakyThrows
    public long cancelTask(SgTaskScope scope, long taskId) {
        TaskCancellationInfo info = new TaskCancellationInfo();

        synchronized (cancelledTasks) {
            // Registered before publishing, so a reply that arrives before waitForResult starts is
            // still stored and seen.
            cancelledTasks.put(taskId, info);
        }

        topicService.publish(CANCEL_TASK_TOPIC, new SgCancelTaskMessage(scope, taskId));

        // Throws after 5 s without a reply. A reply carrying an error message becomes an
        // SgException below; otherwise the task id from the reply is returned.
        info.waitForResult(CANCEL_TASK_TIMEOUT);
        if (info.getErrorMessage() != null) {
            throw new SgException(info.getErrorMessage());
        }

        return info.getId();
    }

    @Override
    public synchronized void cleanup() {
        long now = System.currentTimeMillis();

        // Iterates over a copy because entries are removed inside the loop. Example: a scope
        // released at t=0 survives a call at t=6 s and is removed by the first call at or after
        // t=10 s, which also drops its cached snapshot, so the next obtainQueue must ask the
        // master.
        for (SgTaskScope scope : new HashSet<SgTaskScope>(releasedPollQueues.keySet())) {
            if (now - releasedPollQueues.get(scope) >= QUEUE_TTL) {
                snapshots.remove(scope);
                releasedPollQueues.remove(scope);

                logS(scope, "released");
                topicService.publish(RELEASE_QUEUE_TOPIC, new SgRequestSnapshotMessage(scope));
            }
        }
    }

    public synchronized void shutdown() {
        logger.info("proxy scheduler shutdown");

        for (String subscriptionId : subscriptionIds) {
            if (subscriptionId != null) {
                topicService.unsubscribe(subscriptionId);
            }
        }

        subscriptionIds.clear();

        Set<SgTaskScope> notifyRelease = new HashSet<SgTaskScope>();

        for (SgTaskScope scope : pollQueues.keySet()) {
            // Every thread still polling a scope gets a snapshot flagged as shutdown instead of
            // real data, marking the end of updates.
            SgTaskSchedulerSnapshot terminatingSnapshot = SgTaskSchedulerSnapshot.builder()
                    .setScope(scope)
                    .setShutdown(true)
                    .build();

            for (BlockingQueue<SgTaskSchedulerSnapshot> queue : pollQueues.get(scope).values()) {
                try {
                    queue.put(terminatingSnapshot);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }

        // releasedPollQueues is cleared below, so a pending release is published here or not at
        // all; the set sends one release per scope.
        notifyRelease.addAll(pollQueues.keySet());
        notifyRelease.addAll(releasedPollQueues.keySet());

        for (SgTaskScope scope : notifyRelease) {
            topicService.publish(RELEASE_QUEUE_TOPIC, new SgRequestSnapshotMessage(scope));
            logS(scope, "released");
        }

        pollQueues.clear();
        releasedPollQueues.clear();
        snapshots.clear();
        pendingTasks.clear();
        scheduledTasks.clear();
        earlyCompletions.clear();
        cancelledTasks.clear();
        consoles.clear();

        logger.info("proxy scheduler shutdown completed");
    }

    public void onMessage(@NotNull MessageEvent event) {
        if (event.getMessage() == null) {
            return;
        }

        // Every message on the subscribed topics is treated as an SgClusterMessage; a null
        // destination means it is meant for all nodes.
        final String destination = ((SgClusterMessage) event.getMessage()).getDestination();
        if (destination != null && !destination.equals(nodeId)) {
            logger.info("message skipped: " + destination);
            return;
        }

        if (SNAPSHOT_TOPIC.equals(event.getTopic())) {
            SgTaskSchedulerSnapshot snapshot = ((SgSnapshotMessage) event.getMessage()).getSnapshot();

            SgTaskScope scope = snapshot.getScope();

            synchronized (this) {
                // Snapshots for scopes with no live queue are dropped, so a scope awaiting release
                // keeps its older cache.
                if (pollQueues.containsKey(scope)) {
                    snapshots.put(scope, snapshot);
                    logS(scope, "snapshot received");

                    for (BlockingQueue<SgTaskSchedulerSnapshot> queue : pollQueues.get(scope).values()) {
                        try {
                            queue.put(snapshot);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }
                }
            }

            // A snapshot names no task before one ran. Otherwise it names the master's task id, which
            // only scheduledTasks is keyed by; a pending task learns its state from the scheduled reply.
            if (snapshot.getTask() == null) {
                return;
            }

            synchronized (scheduledTasks) {
                SgProxyTask task = scheduledTasks.get(snapshot.getTask().getId());
                // A final state comes with its status, as in the completed message.
                if (task != null && snapshot.getTask().getState().isFinal()) {
                    // Using get rather than remove leaves the task registered, so a later
                    // completed message for the same id removes it and calls taskCompleted again
                    // with that message's status.
                    task.taskCompleted(new SgTaskCompletedMessage(task.getId(), snapshot.getTask().getState(), snapshot.getTask(), null));
                } else if (task != null) {
                    task.taskStateChanged(snapshot.getTask().getState());
                }
            }
        } else if (TASK_SCHEDULED_TOPIC.equals(event.getTopic())) {
            SgTaskScheduledMessage message = (SgTaskScheduledMessage) event.getMessage();

            logger.info("task scheduled: " + message.getTaskId());

            // Lock order here is pendingTasks, then scheduledTasks. The task is put in
            // scheduledTasks before waiters are woken, so started and completed messages for its
            // id find it; a completion that came first is applied here.
            synchronized (pendingTasks) {
                // A reply whose source message id is not pending here is ignored.
                SgProxyTask pendingTask = pendingTasks.remove(message.getSourceMessageId());

                if (pendingTask != null) {
                    SgTaskCompletedMessage completed;
                    synchronized (scheduledTasks) {
                        completed = earlyCompletions.remove(message.getTaskId());
                        if (completed == null) {
                            scheduledTasks.put(message.getTaskId(), pendingTask);
                        }
                    }

                    // taskScheduled sets PENDING, so it must run before an early completion is
                    // applied, or the final state would be overwritten.
                    pendingTask.taskScheduled(message);
                    if (completed != null) {
                        pendingTask.taskCompleted(completed);
                    }
                }
            }
        } else if (TASK_STARTED_TOPIC.equals(event.getTopic())) {
            SgTaskCompletedMessage message = (SgTaskCompletedMessage) event.getMessage();

            logger.info("task started: " + message.getTaskId() + "/" + message.getState());

            synchronized (scheduledTasks) {
                SgProxyTask task = scheduledTasks.get(message.getTaskId());

                if (task != null) {
                    // RUNNING is set whatever state the message carries. A started message that
                    // comes before the scheduled reply finds no task and is dropped, unlike a
                    // completion.
                    task.taskStateChanged(SgTaskState.RUNNING);
                }
            }
        } else if (TASK_COMPLETED_TOPIC.equals(event.getTopic())) {
            SgTaskCompletedMessage message = (SgTaskCompletedMessage) event.getMessage();

            logger.info("task completed: " + message.getTaskId() + "/" + message.getState());

            synchronized (scheduledTasks) {
                // Removing ends the task's registration, so later snapshots for its id no longer
                // touch it.
                SgProxyTask task = scheduledTasks.remove(message.getTaskId());

                if (task != null) {
                    task.taskCompleted(message);
                } else {
                    // Held until the scheduled reply for this id arrives; if none arrives, the
                    // entry stays until shutdown clears it.
                    earlyCompletions.put(message.getTaskId(), message);
                }
            }
        } else if (TASK_CANCELLED_TOPIC.equals(event.getTopic())) {
            SgTaskCancelledMessage message = (SgTaskCancelledMessage) event.getMessage();

            logger.info("task cancelled: " + message.getTaskId());

            TaskCancellationInfo info;

            synchronized (cancelledTasks) {
                // Removing means only the first reply for an id reaches the waiter; replies for
                // ids not being cancelled here are ignored.
                info = cancelledTasks.remove(message.getTaskId());
            }

            if (info != null) {
                info.setCancellationResult(message);
            }
        } else if (CONSOLE_TOPIC.equals(event.getTopic())) {
            SgConsoleMessage message = (SgConsoleMessage) event.getMessage();

            logger.info("console message: " + message.getTaskId());

            synchronized (consoles) {
                // Null text is the end marker sent by SgProxyConsole.flush: the console is flushed
                // and forgotten, and later text for the id is dropped.
                if (message.getText() == null) {
                    ISgConsole console = consoles.remove(message.getTaskId());

                    if (console != null) {
                        console.flush();
                    }
                } else {
                    ISgConsole console = consoles.get(message.getTaskId());

                    if (console != null) {
                        console.println(message.getText());
                        console.flush();
                    }
                }
            }
        }
    }

    /**
     * Formats the text with its arguments and prefixes the scope in brackets; nothing is formatted
     * when info logging is off.
     */
    private void logS(SgTaskScope scope, String text, Object... args) {
        if (logger.isInfoEnabled()) {
            logger.info(SgTextUtil.formatString("[%s] %s", scope, SgTextUtil.formatString(text, args)));
        }
    }

    /**
     * One-shot rendezvous between cancelTask, which waits, and the cancelled-topic handler, which
     * stores the reply. The getters read the stored reply, so they are only used after
     * waitForResult has returned normally.
     */
    private static class TaskCancellationInfo {

        private SgTaskCancelledMessage message;

        /**
         * Waits until the reply is stored or the timeout has passed; a reply stored before this call
         * returns at once.
         */
        public synchronized void waitForResult(long timeout) throws SgException {
            long deadline = System.currentTimeMillis() + timeout;
            try {
                // wait may return early, so the time left is recomputed from the deadline. With
                // timeout 5000 and a wake-up at 1200 ms, the next wait is for 3800 ms.
                for (long left = timeout; message == null && left > 0; left = deadline - System.currentTimeMillis()) {
                    wait(left);
                }
            } catch (InterruptedException e) {
                // An interrupt stops the wait and keeps the flag set; if no reply has been stored,
                // the timeout exception below is still thrown.
                Thread.currentThread().interrupt();
            }

            if (message == null) {
                throw new SgException("Timeout waiting for task to be cancelled");
            }
        }

        public synchronized void setCancellationResult(SgTaskCancelledMessage message) {
            this.message = message;
            notifyAll();
        }

        public long getId() {
            return message.getTaskId();
        }

        public boolean isCancelled() {
            return message.isCancelled();
        }

        public String getErrorMessage() {
            return message.getErrorMessage();
        }
    }
}

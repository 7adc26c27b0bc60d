package org.tmatesoft.subgit.stash.mirror.scheduler;

import com.atlassian.bitbucket.topic.TopicService;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgClusterMessage;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgSnapshotMessage;

/**
 * Collects publish requests and delivers the scheduler's current snapshot of each requested scope
 * every 250 ms: to the local poll queues, and every fourth round to the remote listeners over the
 * snapshot topic. Snapshots without data are held back unless they report the shutdown.
 */
class SnapshotPublisher implements Runnable {

    private static final long PUBLISHING_INTERVAL = 250L;
    private static final long REMOTE_PUBLISHING_RATIO = 4L;

    private final SgTaskScheduler scheduler;
    private final TopicService topicService;
    private final Logger log;

    /**
     * Guarded by this object's monitor, as are remoteRequests and stopped.
     */
    private Map<SgTaskScope, Set<Object>> localRequests = new LinkedHashMap<>();
    private Set<SgTaskScope> remoteRequests = new LinkedHashSet<>();
    private boolean stopped;

    SnapshotPublisher(SgTaskScheduler scheduler, TopicService topicService, Logger log) {
        this.scheduler = scheduler;
        this.topicService = topicService;
        this.log = log;
    }

    /**
     * The listener is SgTaskScheduler.ALL_QUEUES, the Thread owning one poll queue, or the topic
     * service for the remote listeners.
     */
    synchronized void publish(SgTaskScope scope, Object listener) {
        if (listener == topicService) {
            remoteRequests.add(scope);
        } else {
            localRequests.computeIfAbsent(scope, key -> new HashSet<>()).add(listener);
        }
    }

    @Override
    public void run() {
        for (long round = 1; ; round++) {
            synchronized (this) {
                try {
                    wait(PUBLISHING_INTERVAL);
                } catch (InterruptedException e) {
                    return;
                }
                if (stopped) {
                    return;
                }
            }
            try {
                flush(round % REMOTE_PUBLISHING_RATIO == 0);
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Stops the thread and delivers what is still requested, the shutdown snapshots among it.
     */
    void shutdown() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        flush(true);
    }

    private void flush(boolean remote) {
        Map<SgTaskScope, Set<Object>> local;
        Set<SgTaskScope> remoteScopes;
        synchronized (this) {
            local = localRequests;
            localRequests = new LinkedHashMap<>();
            remoteScopes = remoteRequests;
            if (remote) {
                remoteRequests = new LinkedHashSet<>();
            }
        }
        for (Map.Entry<SgTaskScope, Set<Object>> request : local.entrySet()) {
            synchronized (scheduler) {
                SgTaskSchedulerSnapshot snapshot = getSnapshot(request.getKey());
                Map<Object, LinkedBlockingQueue<SgTaskSchedulerSnapshot>> queues = scheduler.pollQueues.get(request.getKey());
                if (snapshot == null || queues == null) {
                    continue;
                }
                Collection<Object> listeners = request.getValue().contains(SgTaskScheduler.ALL_QUEUES) ? queues.keySet() : request.getValue();
                for (Object listener : listeners) {
                    LinkedBlockingQueue<SgTaskSchedulerSnapshot> queue = queues.get(listener);
                    if (queue != null) {
                        queue.offer(snapshot);
                    }
                }
            }
        }
        if (!remote) {
            return;
        }
        for (SgTaskScope scope : remoteScopes) {
            SgTaskSchedulerSnapshot snapshot;
            synchronized (scheduler) {
                snapshot = getSnapshot(scope);
            }
            if (snapshot != null) {
                topicService.publish(SgClusterMessage.SNAPSHOT_BROADCAST, new SgSnapshotMessage(snapshot));
            }
        }
    }

    /**
     * Called under the scheduler's monitor.
     */
    private SgTaskSchedulerSnapshot getSnapshot(SgTaskScope scope) {
        SgTaskSchedulerSnapshot snapshot = scheduler.snapshots.get(scope);
        if (snapshot == null || (snapshot.getData() == null && !snapshot.isShutdown())) {
            return null;
        }
        return scheduler.populateChildren(snapshot);
    }
}

/*
 * Base for all messages exchanged over cluster topics; the string constants name those topics,
 * grouped into snapshot broadcasts, operation requests and notifications. Each instance gets a
 * messageId from a static counter at construction, plus an optional destination fixed by the
 * subclass. Because the class is Serializable, subclasses travel with their id and destination
 * intact, while the counter itself stays local to each JVM.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler.message;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public abstract class SgClusterMessage implements Serializable {

    // Broadcast
    public static final String SNAPSHOT_BROADCAST = "org.tmatesoft.subgit.stash.mirror.topic:snapshot";

    public static final String REQUEST_SNAPSHOT = "org.tmatesoft.subgit.stash.mirror.topic:obtainQueue";
    public static final String RELEASE_QUEUE = "org.tmatesoft.subgit.stash.mirror.topic:releaseQueue";

    // Perform operations
    public static final String SCHEDULE_TASK = "org.tmatesoft.subgit.stash.mirror.topic:scheduleTask";
    public static final String CANCEL_TASK = "org.tmatesoft.subgit.stash.mirror.topic:cancelTask";

    // Notifications
    public static final String TASK_SCHEDULED = "org.tmatesoft.subgit.stash.mirror.topic:taskScheduled";
    public static final String TASK_STARTED = "org.tmatesoft.subgit.stash.mirror.topic:taskStarted";
    public static final String TASK_COMPLETED = "org.tmatesoft.subgit.stash.mirror.topic:taskCompleted";
    public static final String TASK_CANCELLED = "org.tmatesoft.subgit.stash.mirror.topic:taskCancelled";
    public static final String CONSOLE_MESSAGE = "org.tmatesoft.subgit.stash.mirror.topic:console";
    public static final String LOG_LEVEL = "org.tmatesoft.subgit.stash.mirror.topic:logLevel";

    /**
     * The counter is shared by all subclasses, so ids increase across every message type: the
     * first message created in a JVM gets 0, the next gets 1. Ids are unique only within one JVM,
     * since each JVM keeps its own static counter.
     */
    private static final AtomicLong lastMessageId = new AtomicLong(0);

    private final long messageId;
    private final String destination;

    protected SgClusterMessage(String destination) {
        this.destination = destination;
        this.messageId = lastMessageId.getAndIncrement();
    }

    public long getMessageId() {
        return messageId;
    }

    public String getDestination() {
        return destination;
    }

}

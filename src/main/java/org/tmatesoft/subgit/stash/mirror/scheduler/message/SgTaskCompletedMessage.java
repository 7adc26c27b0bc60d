/*
 * Notification that a task finished, addressed to a destination. It carries the task id and a
 * state alongside a full SgTaskStatus; the constructor does not check these against the status's
 * own id and state, so senders must keep them consistent.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler.message;

import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskStatus;

public class SgTaskCompletedMessage extends SgClusterMessage {

    private static final long serialVersionUID = 1L;

    private final long taskId;
    private final SgTaskState state;

    private final SgTaskStatus status;

    public SgTaskCompletedMessage(long taskId, SgTaskState state, SgTaskStatus status, String destination) {
        super(destination);

        this.taskId = taskId;
        this.state = state;
        this.status = status;
    }

    public long getTaskId() {
        return taskId;
    }

    public SgTaskState getState() {
        return state;
    }

    public SgTaskStatus getStatus() {
        return status;
    }

}

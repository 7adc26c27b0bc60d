/*
 * Reply about a cancel attempt for one task, sent to a given destination. isCancelled tells
 * whether the task was cancelled, and errorMessage can carry explanatory text; this class does not
 * tie the two fields together.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler.message;

public class SgTaskCancelledMessage extends SgClusterMessage {

    private static final long serialVersionUID = 1L;

    private final long taskId;
    private final boolean isCancelled;
    private final String errorMessage;

    public SgTaskCancelledMessage(long taskId, boolean isCancelled, String errorMessage, String destination) {
        super(destination);
        this.taskId = taskId;
        this.isCancelled = isCancelled;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public long getTaskId() {
        return taskId;
    }

}

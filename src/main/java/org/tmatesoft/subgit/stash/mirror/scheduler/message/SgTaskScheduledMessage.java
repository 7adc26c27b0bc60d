/*
 * Reply to a scheduling request, holding the new task's id, an optional Throwable error, and
 * sourceMessageId, which a receiver can match against getMessageId of the request it sent.
 * Throwable is Serializable, so the error travels with the message.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler.message;

public class SgTaskScheduledMessage extends SgClusterMessage {

    private static final long serialVersionUID = 1L;

    private final long taskId;
    private final Throwable error;
    private final long sourceMessageId;

    public SgTaskScheduledMessage(long taskId, Throwable error, String destination, long sourceMessageId) {
        super(destination);
        
        this.taskId = taskId;
        this.error = error;
        this.sourceMessageId = sourceMessageId;
    }

    public long getSourceMessageId() {
        return sourceMessageId;
    }

    public long getTaskId() {
        return taskId;
    }

    public Throwable getError() {
        return error;
    }

}

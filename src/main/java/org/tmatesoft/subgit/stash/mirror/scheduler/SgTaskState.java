package org.tmatesoft.subgit.stash.mirror.scheduler;

/**
 * Life cycle of a task. The constants from SUCCESS on are final; TIMEOUT is only returned by
 * waitForCompletion, never set on a task.
 */
public enum SgTaskState {
    CREATED, PENDING, RUNNING, CANCELLING,
    SUCCESS, FAILED, CANCELLED, AUTO_CANCELLED, SHUTDOWN, REJECTED, TIMEOUT;

    public boolean isFinal() {
        return compareTo(SUCCESS) >= 0;
    }
}

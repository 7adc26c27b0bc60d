package org.tmatesoft.subgit.stash.mirror.scheduler.proxy;

import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgTaskCancelledMessage;

/**
 * One-shot holder for the master's cancel reply. The listener thread fills it; the cancelTask
 * caller reads it.
 */
class SgProxyTaskScheduler$TaskCancellationInfo {

    private SgTaskCancelledMessage message;

    /**
     * Waits until the reply is stored or the timeout has passed; a reply stored before this call
     * returns at once.
     */
    public synchronized void waitForResult(long timeout) throws SgException {
        long deadline = System.currentTimeMillis() + timeout;
        try {
            for (long left = timeout; message == null && left > 0; left = deadline - System.currentTimeMillis()) {
                wait(left);
            }
        } catch (InterruptedException e) {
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

    /**
     * The getters are valid only after waitForResult has returned without throwing.
     */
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

package org.tmatesoft.subgit.stash.mirror.scheduler;

import org.tmatesoft.subgit.stash.mirror.SgException;

/**
 * Life cycle of SgTaskScheduler. A NOT_RUNNING scheduler starts on its first request, and a
 * SHUTTING_DOWN one still answers requests with REJECTED tasks.
 */
enum State {
    NOT_RUNNING, RUNNING, SHUTTING_DOWN, SHUTDOWN;

    /**
     * Throws once the scheduler has stopped for good.
     */
    void assumeRunning() {
        if (this == SHUTDOWN) {
            throw new SgException("task scheduler has been shut down");
        }
    }
}

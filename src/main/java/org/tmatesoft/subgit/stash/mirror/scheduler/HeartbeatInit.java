package org.tmatesoft.subgit.stash.mirror.scheduler;

import java.util.concurrent.CompletableFuture;

/**
 * Starts or refreshes the heartbeat on an executor thread and always completes the future, with
 * the scheduler of this node or with the failure.
 */
class HeartbeatInit implements Runnable {

    private final SgTaskSchedulerService.Heartbeat heartbeat;
    private final CompletableFuture<ISgTaskScheduler> future;

    HeartbeatInit(SgTaskSchedulerService.Heartbeat heartbeat, CompletableFuture<ISgTaskScheduler> future) {
        this.heartbeat = heartbeat;
        this.future = future;
    }

    @Override
    public void run() {
        try {
            future.complete(heartbeat.init());
        } catch (Throwable e) {
            future.completeExceptionally(e);
        }
    }
}

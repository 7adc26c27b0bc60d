/*
 * Supplies the threads of one executor, numbering them from a counter held by this factory
 * instance, so names stay unique per factory even when threads are created concurrently.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named after their executor and numbered, e.g. "sg-core-3".
 */
class TrackingThreadFactory implements ThreadFactory {

    private final String executorName;
    private final AtomicInteger count = new AtomicInteger();

    TrackingThreadFactory(String executorName) {
        this.executorName = executorName;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "sg-" + executorName + "-" + count.incrementAndGet());
        // Daemon, so these threads never keep the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    }
}

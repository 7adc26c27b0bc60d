package org.tmatesoft.subgit.stash.mirror.tasks;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgSchedulerOptions;

/**
 * Parameters of a scheduled bootstrap. The repositories that one global bootstrap reaches share
 * it, and their verify runs are spread out: the first after the initial delay, each next one an
 * initial interval later (both in seconds of SCHEDULER_OPTIONS).
 */
public class SgBootstrapSchedule implements Serializable {

    private static final long serialVersionUID = 1L;

    private final AtomicInteger slots = new AtomicInteger();

    public static SgBootstrapSchedule scheduled() {
        return new SgBootstrapSchedule();
    }

    /**
     * The wall-clock time of the next slot.
     */
    public long nextTime(SgSettingsSnapshot settings) {
        SgSchedulerOptions options = settings.get(SgMirrorOption.SCHEDULER_OPTIONS);
        return System.currentTimeMillis() + (options.getInitialDelay() + (long) slots.getAndIncrement() * options.getInitialInterval()) * 1000L;
    }
}

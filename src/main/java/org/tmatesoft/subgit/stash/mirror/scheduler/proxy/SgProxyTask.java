/*
 * Local handle for a task that SgProxyTaskScheduler schedules on a master node. The scheduler's
 * message handlers call taskScheduled, taskStateChanged and taskCompleted, and callers block in
 * waitForSchedule or waitForCompletion on the same monitor until notifyAll wakes them. A null
 * state means no scheduled reply has come yet; taskScheduled sets PENDING and an id, and later
 * callbacks move the state on until it is final. waitForCompletion calls waitForSchedule first, so
 * the state is non-null by the time it is read.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler.proxy;

import lombok.SneakyThrows;

import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.scheduler.ISgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.ISgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScope;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskStatus;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgTaskCompletedMessage;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgTaskScheduledMessage;

public class SgProxyTask implements ISgTask {

    /**
     * Milliseconds that waitForSchedule waits for the scheduled reply; it waits once and throws if
     * the state is still unset after that wait.
     */
    private static final long SCHEDULE_TIMEOUT = 25000;
    private final ISgTaskScheduler scheduler;
    private final SgTaskScope scope;
    private long id;
    private SgTaskStatus status;
    private SgTaskState state;
    private Throwable scheduleError;

    public SgProxyTask(SgTaskScope scope, ISgTaskScheduler scheduler) {
        this.scheduler = scheduler;
        this.scope = scope;
    }

    @Override
    public synchronized long getId() {
        return id;
    }

    @Override
    public synchronized SgTaskStatus getStatus() {
        return status;
    }

    @Override
    public synchronized SgTaskState getState() {
        return state;
    }

    @Override
    public SgTaskState waitForCompletion(long timeout) {
        waitForSchedule();

        // The timeout bounds only the PENDING phase. With timeout 1000 and the task turning
        // RUNNING at 300 ms, the loop exits, no cancel is sent and the method then waits without
        // limit for a final state. A timeout of zero or less skips this phase.
        if (timeout > 0) {
            long started = System.currentTimeMillis();

            while (getState() == SgTaskState.PENDING) {
                synchronized (this) {
                    try {
                        wait(timeout);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }

                if (System.currentTimeMillis() - started >= timeout) {
                    break;
                }
            }

            if (getState() == SgTaskState.PENDING) {
                // The id stays 0 until taskScheduled sets it, so a cancel is only sent for an id
                // the master assigned; cancelTask itself can throw after its own 5 s wait or on an
                // error reply.
                if (getId() > 0) {
                    scheduler.cancelTask(scope, getId());
                }

                return SgTaskState.TIMEOUT;
            }
        }

        synchronized (this) {
            while (!state.isFinal()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new SgException("Operation was interrupted");
                }
            }
        }

        return state;
    }

    @SneakyThrows
    public void waitForSchedule() {
        synchronized (this) {
            while (state == null) {
                try {
                    wait(SCHEDULE_TIMEOUT);
                } catch (InterruptedException e) {
                    // ignore
                }

                if (state == null) {
                    throw new SgException("Timeout waiting for task to be scheduled on a master node");
                }
            }

            // An error carried by the scheduled reply is rethrown here, so schedule fails for its
            // caller instead of returning a task.
            if (scheduleError != null) {
                throw SgException.wrap(scheduleError);
            }
        }
    }

    public synchronized void taskStateChanged(SgTaskState taskState) {
        this.state = taskState;

        notifyAll();
    }

    public synchronized void taskScheduled(SgTaskScheduledMessage message) {
        this.id = message.getTaskId();
        this.scheduleError = message.getError();
        this.state = SgTaskState.PENDING;

        notifyAll();
    }

    /**
     * Status is only ever set here, so it stays null until a completion arrives.
     */
    public synchronized void taskCompleted(SgTaskCompletedMessage message) {
        this.status = message.getStatus();
        this.state = message.getState();

        notifyAll();
    }
}

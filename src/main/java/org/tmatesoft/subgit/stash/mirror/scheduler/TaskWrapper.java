package org.tmatesoft.subgit.stash.mirror.scheduler;

import java.io.Serializable;

/**
 * Runs one task on an executor thread and hands its scope back to the scheduler. A task that was
 * cancelled or shut down before it started is only completed. Wrappers are equal when their tasks
 * are, so a fresh wrapper removes a queued one from the executor.
 */
class TaskWrapper implements Runnable {

    private final SgTaskScheduler scheduler;
    private final SgTask task;

    TaskWrapper(SgTaskScheduler scheduler, SgTask task) {
        this.scheduler = scheduler;
        this.task = task;
    }

    @Override
    public void run() {
        SgTaskFactoryService factory = scheduler.taskFactoryService;
        SgTaskScope scope = task.getScope();
        if (task.getLogger() == null) {
            task.setLogger(scheduler.log);
        }
        Serializable data = null;
        try {
            if (task.getState() == SgTaskState.PENDING) {
                task.setStarted(true);
                task.setState(SgTaskState.RUNNING);
                factory.preRun(task);
                try {
                    data = factory.loadData(scope);
                    publish(scope, data);
                    task.run(data);
                    task.setState(SgTaskState.SUCCESS);
                } catch (Throwable e) {
                    fail(e);
                    if (task.needsRollback()) {
                        task.rollback(data);
                    }
                }
                task.postRun(data);
                factory.postRun(task);
                data = factory.loadData(scope);
                publish(scope, data);
            }
        } catch (Throwable e) {
            fail(e);
        } finally {
            // Completed while still running, so the snapshot keeps its final state, not CANCELLING.
            task.setCompleted(true);
            synchronized (scheduler) {
                scheduler.internalStatusChanged(scope);
                scheduler.running.remove(scope, task);
                scheduler.cancelScheduledInapplicableTasks(data, scheduler.queues.get(scope));
                scheduler.notify();
            }
        }
    }

    private void publish(SgTaskScope scope, Serializable data) {
        if (data != null) {
            scheduler.dataChanged(scope, data);
        }
    }

    /**
     * A cancellation keeps the state the canceller set, or becomes CANCELLED; anything else fails
     * the task with its message.
     */
    private void fail(Throwable e) {
        if (SgTaskScheduler.isCancelException(e, null)) {
            task.getLogger().info("cancelled: " + e.getMessage());
            task.setState(SgTaskState.CANCELLED);
        } else {
            task.getLogger().error(e.getMessage(), e);
            task.setState(SgTaskState.FAILED, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TaskWrapper && ((TaskWrapper) other).task == task;
    }

    @Override
    public int hashCode() {
        return task.hashCode();
    }
}

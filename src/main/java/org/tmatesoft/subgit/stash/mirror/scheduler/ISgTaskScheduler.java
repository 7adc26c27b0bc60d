/*
 * Scheduler contract keyed by scope: refresh, schedule a named task with serializable parameters,
 * cancel a task by id, and obtain or release a blocking queue for each scope.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;

import org.tmatesoft.subgit.stash.mirror.util.ISgCleanable;

public interface ISgTaskScheduler extends ISgCleanable {

    void refresh();

    ISgTask schedule(SgTaskScope scope, String taskType, Serializable parameters);

    long cancelTask(SgTaskScope scope, long id);

    BlockingQueue obtainQueue(SgTaskScope scope);

    void releaseQueue(SgTaskScope scope);
}

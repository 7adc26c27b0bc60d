/*
 * Handle to a scheduled task: id, status, state, and a timed wait.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

public interface ISgTask {
  long getId();
  SgTaskState waitForCompletion(long msTimeout);
  SgTaskStatus getStatus();
  SgTaskState getState();
}

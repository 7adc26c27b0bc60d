/*
 * Factory and hooks for tasks: creates a task from a scheduler, name, scope, time and parameters,
 * loads data and child views for a scope, names the bootstrap task and the executor, and brackets
 * a task's run with preRun and postRun.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import java.io.Serializable;

public interface SgTaskFactoryService {
  SgTask createTask(SgTaskScheduler taskScheduler,
                    String taskName, SgTaskScope scope, long timeToRun,
                    Serializable parameters);
  Serializable loadData(SgTaskScope scope);
  Serializable getChildView(SgTaskScope scope, Serializable parameters);
  boolean hasChildren(SgTaskScope scope, Serializable parameters);
  boolean publishParentOnChildChanges(SgTaskScope scope, Serializable parameters);
  String getBootstrapTaskName();
  String toString(SgTaskScope parent, Serializable params);
  void preRun(SgTask task);
  void postRun(SgTask task);
  String getExecutorName(SgTaskScope scope, String taskName);
  boolean keepIdleSnapshot(SgTaskScope scope, Serializable parameters);
}

package org.tmatesoft.subgit.stash.mirror.scheduler;

/**
 * Empty class with no fields or methods.
 */
class SgTaskSchedulerService$1 {
}

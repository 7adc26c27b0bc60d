package org.tmatesoft.subgit.stash.mirror.scheduler.proxy;

/**
 * Empty package-private class with no fields or methods.
 */
class SgProxyTaskScheduler$1 {
}

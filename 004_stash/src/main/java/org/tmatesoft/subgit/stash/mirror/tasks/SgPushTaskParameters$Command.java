package org.tmatesoft.subgit.stash.mirror.tasks;

/**
 * Stored by name in serialized parameters; renaming a constant breaks reading them back.
 */
public enum SgPushTaskParameters$Command { SYNC_WITH_DELTAS, SYNC, PRE_RECEIVE, FETCH, POST_RECEIVE }

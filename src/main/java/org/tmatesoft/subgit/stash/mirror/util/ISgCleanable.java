package org.tmatesoft.subgit.stash.mirror.util;

/**
 * A service with state that the periodic cleanup job trims.
 */
public interface ISgCleanable {

    void cleanup();
}

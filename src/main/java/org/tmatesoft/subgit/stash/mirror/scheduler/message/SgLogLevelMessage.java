/*
 * Carries a single Logback level and no destination; the level is its only payload beyond the base
 * message id.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler.message;

import ch.qos.logback.classic.Level;

public class SgLogLevelMessage extends SgClusterMessage {

    private static final long serialVersionUID = 1L;

    private final Level level;

    public SgLogLevelMessage(Level level) {
        super(null);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

}

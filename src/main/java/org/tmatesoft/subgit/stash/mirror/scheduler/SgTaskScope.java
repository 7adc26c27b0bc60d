package org.tmatesoft.subgit.stash.mirror.scheduler;

import java.io.Serializable;

/**
 * What a task acts on. Scopes are map keys and travel in cluster messages, so implementations need
 * equals, hashCode and toString, and must be Serializable.
 */
public interface SgTaskScope extends Serializable {

    /**
     * True when other is this scope or lies below it.
     */
    boolean includes(SgTaskScope other);

    /**
     * The enclosing scope, or null at the top.
     */
    SgTaskScope parent();
}

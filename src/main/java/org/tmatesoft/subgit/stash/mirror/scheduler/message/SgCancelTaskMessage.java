/*
 * Cluster request to cancel one task, identified by its id within a scope. It passes a null
 * destination to the base class, so only the scope and task id identify the target.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler.message;

import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScope;

public class SgCancelTaskMessage extends SgClusterMessage {

    private static final long serialVersionUID = 1L;

    private final SgTaskScope scope;
    private final long taskId;
    
    public SgCancelTaskMessage(SgTaskScope scope, long taskId) {
        super(null);
        
        this.scope = scope;
        this.taskId = taskId;
    }

    public long getTaskId() {
        return taskId;
    }

    public SgTaskScope getScope() {
        return scope;
    }

}

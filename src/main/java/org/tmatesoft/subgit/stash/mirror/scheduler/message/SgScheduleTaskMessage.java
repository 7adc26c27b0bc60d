/*
 * Request to schedule a named task within a scope, with an arbitrary parameter object. The
 * parameters are typed Serializable so the whole message stays serializable for cluster transport;
 * the destination is left null.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler.message;

import java.io.Serializable;

import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScope;

public class SgScheduleTaskMessage extends SgClusterMessage {

    private static final long serialVersionUID = 1L;

    private final SgTaskScope scope;
    private final String taskName;
    private final Serializable parameters;

    public SgScheduleTaskMessage(SgTaskScope scope, String taskName, Serializable parameters) {
        super(null);

        this.scope = scope;
        this.taskName = taskName;
        this.parameters = parameters;
    }

    public SgTaskScope getScope() {
        return scope;
    }

    public String getTaskName() {
        return taskName;
    }

    public Serializable getParameters() {
        return parameters;
    }

}

/*
 * The Builder gathers the six fields and build() hands them to the private constructor, which
 * copies them one by one. fromSnapshot followed by a setter derives a new snapshot from an old one
 * with a single field changed. The pending array and the children map are stored as given, not
 * copied, so a snapshot and the builder or snapshot it came from share them.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import java.io.Serializable;
import java.util.Map;

/**
 * Immutable state of one scope as listeners see it: the running or last task, the pending tasks,
 * the scope's data, the views of its children, and whether the scheduler shut down.
 */
public class SgTaskSchedulerSnapshot implements Serializable {

    /**
     * Pinned because snapshots are serialized into the snapshot broadcast messages; a changed
     * value makes deserialization of snapshots written with the old one fail.
     */
    private static final long serialVersionUID = 1L;

    private final SgTaskScope scope;
    private final SgTaskStatus task;
    private final SgTaskStatus[] pending;
    /**
     * SnapshotPublisher delivers no snapshot whose data is null unless it reports the shutdown.
     */
    private final Serializable data;
    private final Map<String, SgTaskSchedulerSnapshot> children;
    private final boolean shutdown;

    /**
     * Takes the builder's fields as they are at this call, so setter calls after build change the
     * builder only, not snapshots already built.
     */
    private SgTaskSchedulerSnapshot(Builder builder) {
        this.scope = builder.scope;
        this.task = builder.task;
        this.pending = builder.pending;
        this.data = builder.data;
        this.children = builder.children;
        this.shutdown = builder.shutdown;
    }

    public SgTaskScope getScope() {
        return scope;
    }

    /**
     * Null until a task has run or is running in the scope.
     */
    public SgTaskStatus getTask() {
        return task;
    }

    public Serializable getData() {
        return data;
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private SgTaskScope scope;
        private SgTaskStatus task;
        private SgTaskStatus[] pending;
        private Serializable data;
        private Map<String, SgTaskSchedulerSnapshot> children;
        private boolean shutdown;

        /**
         * Copies every field; a null snapshot copies nothing.
         */
        public Builder fromSnapshot(SgTaskSchedulerSnapshot snapshot) {
            if (snapshot != null) {
                // Plain reference copies: the new snapshot shares the source's pending array and
                // children map.
                scope = snapshot.scope;
                task = snapshot.task;
                pending = snapshot.pending;
                data = snapshot.data;
                children = snapshot.children;
                shutdown = snapshot.shutdown;
            }
            return this;
        }

        public Builder setScope(SgTaskScope scope) {
            this.scope = scope;
            return this;
        }

        public Builder setTask(SgTaskStatus task) {
            this.task = task;
            return this;
        }

        public Builder setPending(SgTaskStatus[] pending) {
            this.pending = pending;
            return this;
        }

        public Builder setData(Serializable data) {
            this.data = data;
            return this;
        }

        public Builder setChildren(Map<String, SgTaskSchedulerSnapshot> children) {
            this.children = children;
            return this;
        }

        public Builder setShutdown(boolean shutdown) {
            this.shutdown = shutdown;
            return this;
        }

        /**
         * Can be called repeatedly; each call yields a distinct snapshot over the builder's
         * current values.
         */
        public SgTaskSchedulerSnapshot build() {
            return new SgTaskSchedulerSnapshot(this);
        }
    }
}

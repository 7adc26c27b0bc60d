/*
 * Wraps a scheduler snapshot with no destination set. The snapshot object must itself be
 * serializable, or serializing the message fails.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler.message;

import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskSchedulerSnapshot;

public class SgSnapshotMessage extends SgClusterMessage {

    private static final long serialVersionUID = 1L;

    private final SgTaskSchedulerSnapshot snapshot;

    public SgSnapshotMessage(SgTaskSchedulerSnapshot snapshot) {
        super(null);
        this.snapshot = snapshot;
    }

    public SgTaskSchedulerSnapshot getSnapshot() {
        return snapshot;
    }

}

/*
 * Asks for a scheduler snapshot limited to one task scope. Like the other request messages, it
 * sets no destination, which leaves the scope as its only content.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler.message;

import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScope;

public class SgRequestSnapshotMessage extends SgClusterMessage {

    private static final long serialVersionUID = 1L;

    private final SgTaskScope scope;

    public SgRequestSnapshotMessage(SgTaskScope scope) {
        super(null);
        this.scope = scope;
    }

    public SgTaskScope getScope() {
        return scope;
    }

}

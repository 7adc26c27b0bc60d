// Stand-in for the translation engine: refs touched by a finished step of a sync.
package org.tmatesoft.translator.i;

import java.util.Collection;

public class f {

    private final Collection refs;

    public f(Collection refs) {
        this.refs = refs;
    }

    /** The ref deltas. */
    public Collection b() {
        return refs;
    }
}

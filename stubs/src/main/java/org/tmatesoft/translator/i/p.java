// Stand-in for the translation engine: one revision or commit translated.
package org.tmatesoft.translator.i;

import com.a.a.a.d.N;

import org.tmatesoft.translator.m.bd;

public class p {

    private final bd kind;
    private final long revision;
    private final N commit;

    public p(bd kind, long revision, N commit) {
        this.kind = kind;
        this.revision = revision;
        this.commit = commit;
    }

    public bd a() {
        return kind;
    }

    /** The SVN revision. */
    public long d() {
        return revision;
    }

    /** The Git commit. */
    public N b() {
        return commit;
    }
}

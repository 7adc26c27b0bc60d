// Stand-in for the translation engine: a revision whose recorded commit is missing.
package org.tmatesoft.translator.m;

public class bi {

    private final ae local;
    private final ae remote;
    private final long revision;

    public bi(ae local, ae remote, long revision) {
        this.local = local;
        this.remote = remote;
        this.revision = revision;
    }

    public ae a() {
        return local;
    }

    public ae b() {
        return remote;
    }

    /** The revision. */
    public long e() {
        return revision;
    }

    /** One past the revision, so that a rebuild from c() - 1 translates it again. */
    public long c() {
        return revision + 1;
    }
}

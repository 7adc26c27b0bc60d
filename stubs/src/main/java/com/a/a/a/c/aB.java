// Stand-in for the translation engine: the state of a path prefix (the mirrored URL below the SVN root).
package com.a.a.a.c;

public class aB {

    private final aC key;
    private final long revision;

    public aB(aC key, long revision) {
        this.key = key;
        this.revision = revision;
    }

    public aC b() {
        return key;
    }

    /** The last revision synced, -1 when none. */
    public long e() {
        return revision;
    }

    /** The prefix, relative to the SVN repository root. */
    public String k() {
        return key.toString();
    }
}

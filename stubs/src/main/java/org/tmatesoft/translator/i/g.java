// Stand-in for the translation engine: the revision range a sync works through.
package org.tmatesoft.translator.i;

public class g {

    private final long from;
    private final long to;

    public g(long from, long to) {
        this.from = from;
        this.to = to;
    }

    public long b() {
        return from;
    }

    public long c() {
        return to;
    }

    @Override
    public String toString() {
        return from + ":" + to;
    }
}

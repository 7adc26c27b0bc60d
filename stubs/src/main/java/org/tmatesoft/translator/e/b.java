// Stand-in for the translation engine: what a hook process works on.
package org.tmatesoft.translator.e;

public class b {

    final org.tmatesoft.translator.m.d.b repository;

    /** A hook request for the mirror of that repository, with its credentials. */
    public b(org.tmatesoft.translator.m.d.b repository) {
        this.repository = repository;
    }
}

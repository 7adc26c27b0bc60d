// Stand-in for the translation engine: install and rebuild, the import of the SVN trunk into master.
package org.tmatesoft.translator.m;

import lombok.SneakyThrows;

import org.tmatesoft.translator.m.d.b;

public class aF {

    private final b repository;
    private a_2 canceller;
    private boolean refetch;
    private long rebuild;

    public aF(b repository) {
        this.repository = repository;
        v();
    }

    public void v() {
        refetch = false;
        rebuild = -1;
    }

    /** Not used by the stand-in. */
    public void g(boolean flag) {
    }

    /** Not used by the stand-in. */
    public void e(boolean flag) {
    }

    /** Not used by the stand-in. */
    public void b(boolean flag) {
    }

    /** Not used by the stand-in. */
    public void f(boolean flag) {
    }

    public void a(a_2 canceller) {
        this.canceller = canceller;
    }

    /** Replaces a Git history that does not come from SVN. */
    public void d(boolean refetch) {
        this.refetch = refetch;
    }

    /** Translates again from this revision on. */
    public void a(long rebuildRevision) {
        this.rebuild = rebuildRevision;
    }

    @SneakyThrows
    public void d() {
        repository.install(canceller, refetch, rebuild);
    }
}

// Stand-in for the translation engine: a mirrored branch.
package org.tmatesoft.translator.m;

import com.a.a.a.c.aT;
import com.a.a.a.d.U;

public class ae {

    private final String path;
    private final U ref;
    private final aT provider;

    public ae(String path, U ref, aT provider) {
        this.path = path;
        this.ref = ref;
        this.provider = provider;
    }

    /** The SVN path, relative to the mirrored URL. */
    public String a() {
        return path;
    }

    /** The Git ref. */
    public U b() {
        return ref;
    }

    public aT F() {
        return provider;
    }
}

// Stand-in for the translation engine: the SVN side of a mirrored repository, as the REST sync filter reads it.
package com.a.a.a.c;

import com.a.a.a.b.i;
import com.a.a.a.d.aA;
import com.a.a.a.d.aS;

import java.io.File;
import java.util.TreeMap;

import org.eclipse.jgit.lib.ObjectId;

import org.tmatesoft.translator.m.d.b;
import org.tmatesoft.translator.m.d.c;
import org.tmatesoft.translator.m.l;
import org.tmatesoft.translator.util.p;

public class ae {

    private final b repository;

    private ae(b repository) {
        this.repository = repository;
    }

    public static ae a(File repositoryDir, aA mode, aS lock) {
        return new ae(c.b(repositoryDir).b(new p()));
    }

    /** Whether the mirror is configured, that is whether k().g() exists. */
    public boolean x() {
        return k().g().isFile();
    }

    public l k() {
        return repository.area;
    }

    public ai i() {
        try {
            return new ai(repository.trunkPath(), repository.pathPrefix());
        } catch (Exception e) {
            throw new i("Failed to read the mirror configuration of " + k().d(), e);
        }
    }

    public aB a(aC key) {
        try {
            TreeMap<Long, ObjectId> revisions = repository.revisions();
            return new aB(key, revisions.isEmpty() ? -1 : revisions.lastKey());
        } catch (Exception e) {
            throw new i("Failed to read the revisions of " + k().d(), e);
        }
    }

    /** Releases nothing: no file stays open. */
    public void C() {
    }
}

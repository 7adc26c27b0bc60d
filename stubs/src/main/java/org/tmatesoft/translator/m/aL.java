// Stand-in for the translation engine: verification that each recorded revision's commit exists.
package org.tmatesoft.translator.m;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.tmatesoft.translator.a.l;
import org.tmatesoft.translator.m.d.b;

/**
 * Checks, from the resume revision on, that every recorded revision's commit exists in the Git
 * object store, reports missing ones through the listener with percentage progress, and polls the
 * canceller between revisions.
 */
public class aL {

    private final b repository;
    private a_2 canceller;
    private l listener;
    private long from;

    public aL(b repository) {
        this.repository = repository;
    }

    public void a(a_2 canceller) {
        this.canceller = canceller;
    }

    public void a(l listener) {
        this.listener = listener;
    }

    /** Resumes from this revision. */
    public void a(long revision) {
        this.from = revision;
    }

    @SneakyThrows
    public void a() {
        TreeMap<Long, ObjectId> revisions = repository.revisions();
        File gitDir = repository.area.d();
        File svnRoot = new File(repository.svnUrl(repository.options()).getPath());
        long start = revisions.isEmpty() ? from : Math.max(from, revisions.firstKey());
        long head = revisions.isEmpty() ? start : revisions.lastKey();
        ae trunk = (ae) repository.R().get(0);
        listener.startVerification(gitDir);
        listener.startLocationVerification(svnRoot, start, head);
        try (Repository git = repository.git()) {
            for (Map.Entry<Long, ObjectId> revision : revisions.tailMap(start).entrySet()) {
                if (canceller != null) {
                    canceller.checkCancelled();
                }
                if (!git.getObjectDatabase().has(revision.getValue())) {
                    listener.onRevision(new bi(trunk, trunk, revision.getKey()));
                }
                listener.onProgress((int) ((revision.getKey() - start) * 100 / Math.max(1, head - start)), revision.getKey());
            }
        }
        listener.endLocationVerification(svnRoot, gitDir);
        listener.endVerification(svnRoot);
    }
}

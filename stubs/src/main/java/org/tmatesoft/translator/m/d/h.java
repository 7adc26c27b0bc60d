// Stand-in for the translation engine: a sync, SVN trunk revisions into master, then pushed master commits to the trunk.
package org.tmatesoft.translator.m.d;

import com.a.a.a.d.N;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.tmatesoft.translator.b.G;
import org.tmatesoft.translator.e.i;
import org.tmatesoft.translator.i.j;
import org.tmatesoft.translator.i.k;
import org.tmatesoft.translator.i.o;
import org.tmatesoft.translator.m.a_2;

public class h {

    private final b repository;
    private org.tmatesoft.translator.i.a listener;
    private Map<?, ?> authors;

    h(b repository) {
        this.repository = repository;
    }

    public void a(org.tmatesoft.translator.i.a listener) {
        this.listener = listener;
    }

    /** The authors mapping, a Map from SVN user to "Name &lt;email&gt;", over the authors file. */
    public void a(Object authors) {
        this.authors = authors instanceof Map ? (Map<?, ?>) authors : null;
    }

    public b b() {
        return repository;
    }

    public G c() {
        return new G(repository.area.l());
    }

    /**
     * Fetches new trunk revisions into master, then sends to the trunk the new commits of each delta of
     * master; other refs are left alone. Reports to the listener given here, or else to the one set before.
     */
    @SneakyThrows
    public void a(org.tmatesoft.translator.i.a listener, List deltas) {
        org.tmatesoft.translator.i.a to = listener != null ? listener : this.listener;
        a_2 canceller = to instanceof a_2 ? (a_2) to : null;
        List<i> touched = new ArrayList<>();
        to.startTranslation(new j());
        try {
            i fetched = repository.fetch(canceller, to, authors);
            if (fetched != null) {
                touched.add(fetched);
            }
            for (i delta : (List<i>) deltas) {
                if (b.MASTER.equals(delta.a().a()) && !N.a().equals(delta.c()) && repository.push(delta, canceller, to)) {
                    touched.add(delta);
                }
            }
        } catch (Throwable e) {
            to.failedTranslation(new o(touched), e);
            throw e;
        }
        to.doneTranslation(new o(touched));
        to.syncDone(new k());
    }
}

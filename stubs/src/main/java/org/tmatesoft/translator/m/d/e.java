// Stand-in for the translation engine: configuration, which records the SVN location and layout of a mirror.
package org.tmatesoft.translator.m.d;

import com.a.a.a.d.au;

import java.nio.file.Files;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.b.g;
import org.tmatesoft.translator.b.n;
import org.tmatesoft.translator.m.a_2;
import org.tmatesoft.translator.util.f;

public class e {

    private final b repository;
    private a_2 canceller;
    private org.tmatesoft.translator.d.b listener;
    private au url;
    private long minimalRevision;
    private String domain;
    private String layout;
    private String trunk;

    e(b repository) {
        this.repository = repository;
        w();
    }

    public void w() {
        minimalRevision = 1;
        layout = "auto";
        trunk = "trunk";
    }

    /** Not used by the stand-in. */
    public void a(int depth) {
    }

    public void a(a_2 canceller) {
        this.canceller = canceller;
    }

    public void a(org.tmatesoft.translator.d.b listener) {
        this.listener = listener;
    }

    /** Not used by the stand-in. */
    public void a(org.tmatesoft.translator.a.a.b mode) {
    }

    public void a(au url) {
        this.url = url;
    }

    /** Not used by the stand-in. */
    public void a(boolean flag) {
    }

    public void a(long minimalRevision) {
        this.minimalRevision = minimalRevision;
    }

    /** The e-mail domain of authors missing from the authors file. */
    public void a(String domain) {
        this.domain = domain;
    }

    /** "auto" (the trunk path given, else the whole URL), "std" (trunk, branches, tags) or "directory" (the whole URL). */
    public void f(String layout) {
        this.layout = layout;
    }

    /** The trunk path the "auto" layout looks for. */
    public void b(String trunk) {
        this.trunk = trunk;
    }

    /** Writes the bindings and domain to the visible config, URL and minimal revision to the hidden one, and marks the area configured. */
    @SneakyThrows
    public void a() {
        if (url == null) {
            throw f.c(null, "The SVN URL is not set");
        }
        canceller.checkCancelled();
        SVNRepository svn = repository.a(SVNURL.parseURIEncoded(url.toString()));
        try {
            listener.pegLookupStarted();
            SVNURL root = svn.getRepositoryRoot(true);
            listener.pegLookupCompleted(new org.tmatesoft.translator.d.e());
            String path = "std".equals(layout) ? "trunk" : "";
            if ("auto".equals(layout) && trunk != null) {
                listener.pathsDiscoveryStarted();
                String given = trunk.replaceAll("^/+|/+$", "");
                path = svn.checkPath(given, -1) == SVNNodeKind.DIR ? given : "";
                listener.pathsDiscovered(1, 1);
                listener.pathsDiscoveryCompleted();
            }
            canceller.checkCancelled();
            listener.configurationLayoutGenerationStarted();
            g visible = g.a(repository.area.visibleConfig(), repository.area.d());
            visible.b();
            visible.b(n.B, path + ":refs/heads/master");
            if ("std".equals(layout)) {
                visible.b(n.C, "branches/*:refs/heads/*");
                visible.b(n.D, "tags/*:refs/tags/*");
                visible.b(n.E, "shelves/*:refs/shelves/*");
            }
            if (domain != null) {
                visible.b(b.DOMAIN, domain);
            }
            visible.c();
            g hidden = repository.a();
            hidden.b();
            hidden.a(n.w, url);
            hidden.b(n.F, minimalRevision);
            hidden.c();
            repository.area.l().mkdirs();
            repository.area.A().mkdirs();
            Files.writeString(repository.area.g().toPath(), root.toString());
            listener.configurationLayoutGenerationCompleted();
        } finally {
            svn.closeSession();
        }
    }
}

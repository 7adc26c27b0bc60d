// Stand-in for the translation engine: the pre-receive hook process, which sends pushed master commits to SVN.
package org.tmatesoft.translator.e;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.tmatesoft.translator.b.G;
import org.tmatesoft.translator.i.a;
import org.tmatesoft.translator.i.o;
import org.tmatesoft.translator.i.p;
import org.tmatesoft.translator.k.n;
import org.tmatesoft.translator.k.s;
import org.tmatesoft.translator.m.bd;

public class h {

    private final s env;
    private final b request;
    String hookName = "pre-receive";

    public h(s env, b request) {
        this.env = env;
        this.request = request;
    }

    /** The ref deltas, as "old new ref" lines on standard input. */
    protected List parseRefDeltas() {
        return new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().map(i::b).collect(Collectors.toList());
    }

    protected void configureHookProcess(File hook, G env) {
    }

    /** Runs the same translation as a sync for the deltas, writing to the console; throws when it fails. */
    public void a() {
        n console = env.console();
        org.tmatesoft.translator.m.d.h sync = request.repository.q();
        configureHookProcess(new File(request.repository.area.d(), "hooks/" + hookName), sync.c());
        try {
            sync.a(new a() {
                @Override
                public void onTranslation(p message) {
                    if (message.a() == bd.a) {
                        console.b("Revision %s fetched into Git as %s", message.d(), message.b());
                    } else {
                        console.b("Commit %s sent to Subversion as revision %s", message.b(), message.d());
                    }
                }

                @Override
                public void failedTranslation(o message, Throwable error) {
                    console.e("%s", error.getMessage());
                }
            }, parseRefDeltas());
        } finally {
            console.h();
        }
    }
}

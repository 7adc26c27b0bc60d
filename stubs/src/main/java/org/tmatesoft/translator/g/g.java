// Stand-in for the translation engine: its one-time start.
package org.tmatesoft.translator.g;

import java.io.IOException;

import org.tmatesoft.translator.util.f;

public class g {

    /** Checks that the Subversion command-line client runs. */
    public static void a() {
        try {
            Process svn = new ProcessBuilder("svn", "--version", "--quiet").redirectErrorStream(true).start();
            svn.getInputStream().readAllBytes();
            if (svn.waitFor() == 0) {
                return;
            }
        } catch (IOException | InterruptedException e) {
            throw f.c(e, "The Subversion client 'svn' does not run");
        }
        throw f.c(null, "The Subversion client 'svn' does not run");
    }
}

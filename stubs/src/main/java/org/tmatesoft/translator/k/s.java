// Stand-in for the translation engine: what a hook process runs with.
package org.tmatesoft.translator.k;

import org.tmatesoft.translator.util.p;

public class s {

    private final n console;

    /** The platform's directories are static, so only the console is kept. */
    public s(n console, p platform) {
        this.console = console;
    }

    public n console() {
        return console;
    }
}

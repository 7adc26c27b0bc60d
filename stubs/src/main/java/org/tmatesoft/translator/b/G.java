// Stand-in for the translation engine: the environment of a translation session.
package org.tmatesoft.translator.b;

import java.io.File;

public class G {

    private final File logs;

    public G(File logs) {
        this.logs = logs;
    }

    /** The logs directory. */
    public File g() {
        return logs;
    }
}

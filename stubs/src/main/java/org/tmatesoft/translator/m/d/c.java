// Stand-in for the translation engine: the area of a mirror set up by the add-on.
package org.tmatesoft.translator.m.d;

import java.io.File;

import org.tmatesoft.translator.m.l;
import org.tmatesoft.translator.util.p;

public class c extends l {

    private c(File repositoryDir) {
        super(repositoryDir, "translator");
    }

    /** Only computes paths; the directory need not exist. */
    public static c b(File repositoryDir) {
        return new c(repositoryDir);
    }

    /** The platform's directories are static, so the repository needs only the area. */
    public b b(p platform) {
        return new b(this);
    }
}

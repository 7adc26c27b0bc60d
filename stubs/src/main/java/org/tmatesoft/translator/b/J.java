// Stand-in for the translation engine: the SVN location recorded in a config file.
package org.tmatesoft.translator.b;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.translator.util.f;

public class J {

    /** The SVN URL of the config file. */
    public static SVNURL a(File configFile) {
        g config = g.a(configFile, null);
        config.b();
        String[] url = config.b(n.w);
        try {
            if (url.length > 0) {
                return SVNURL.parseURIEncoded(url[url.length - 1]);
            }
        } catch (SVNException e) {
            throw f.c(e, "Invalid SVN URL in %s", configFile);
        }
        throw f.c(null, "No SVN URL in %s", configFile);
    }
}

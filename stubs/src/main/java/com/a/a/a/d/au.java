// Stand-in for the translation engine: an SVN URL value.
package com.a.a.a.d;

import com.a.a.a.b.k;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

public class au {

    private final SVNURL url;

    private au(SVNURL url) {
        this.url = url;
    }

    /** Parses a URI-encoded URL. */
    public static au b(String url) {
        try {
            return new au(SVNURL.parseURIEncoded(url));
        } catch (SVNException e) {
            throw new k(e.getMessage());
        }
    }

    public static au a(SVNURL url) {
        return new au(url);
    }

    @Override
    public String toString() {
        return url.toString();
    }
}

// Stand-in for the SVN client library: opens sessions.
package org.tmatesoft.svn.core.io;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

public class SVNRepositoryFactory {

    public static SVNRepository create(SVNURL url) throws SVNException {
        return new SVNRepository(url);
    }
}

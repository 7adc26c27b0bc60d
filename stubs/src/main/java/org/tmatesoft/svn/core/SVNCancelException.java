// Stand-in for the SVN client library: thrown when an operation's canceller stops it.
package org.tmatesoft.svn.core;

public class SVNCancelException extends SVNException {

    public SVNCancelException() {
        super("Operation cancelled");
    }
}

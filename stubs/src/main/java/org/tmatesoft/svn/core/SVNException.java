// Stand-in for the SVN client library: an error of an SVN operation, with the svn client's message.
package org.tmatesoft.svn.core;

public class SVNException extends Exception {

    public SVNException(String message) {
        super(message);
    }

    public SVNException(String message, Throwable cause) {
        super(message, cause);
    }
}

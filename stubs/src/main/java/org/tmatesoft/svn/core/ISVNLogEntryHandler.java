// Stand-in for the SVN client library: receives the entries of a log operation one by one.
package org.tmatesoft.svn.core;

public interface ISVNLogEntryHandler {

    void handleLogEntry(SVNLogEntry logEntry) throws SVNException;
}

// Stand-in for the SVN client library: the source of a debug log record.
package org.tmatesoft.svn.util;

public enum SVNLogType {
    NETWORK
}

// Stand-in for the SVN client library: holds the debug log that SVN operations write their svn command lines to.
package org.tmatesoft.svn.util;

public class SVNDebugLog {

    private static volatile ISVNDebugLog defaultLog;

    public static void setDefaultLog(ISVNDebugLog log) {
        defaultLog = log;
    }

    /** Null until a log is set. */
    public static ISVNDebugLog getDefaultLog() {
        return defaultLog;
    }
}

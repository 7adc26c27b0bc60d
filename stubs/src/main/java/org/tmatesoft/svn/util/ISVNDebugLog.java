// Stand-in for the SVN client library: a debug log that SVN operations write to.
package org.tmatesoft.svn.util;

import java.util.logging.Level;

public interface ISVNDebugLog {

    void log(SVNLogType logType, String message, byte[] data);

    void log(SVNLogType logType, String message, Level logLevel);

    void log(SVNLogType logType, Throwable th, Level logLevel);
}

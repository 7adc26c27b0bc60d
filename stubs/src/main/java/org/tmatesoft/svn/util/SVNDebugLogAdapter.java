// Stand-in for the SVN client library: base class of debug logs.
package org.tmatesoft.svn.util;

public abstract class SVNDebugLogAdapter implements ISVNDebugLog {
}

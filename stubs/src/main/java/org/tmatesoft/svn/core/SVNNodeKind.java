// Stand-in for the SVN client library: the kind of a node in a repository.
package org.tmatesoft.svn.core;

public enum SVNNodeKind {
    NONE, FILE, DIR, UNKNOWN
}

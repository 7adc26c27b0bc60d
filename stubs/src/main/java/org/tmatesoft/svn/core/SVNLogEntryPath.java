// Stand-in for the SVN client library: a path changed in a revision.
package org.tmatesoft.svn.core;

public class SVNLogEntryPath {

    private final String path;
    private final char type;
    private final SVNNodeKind kind;
    private final String copyPath;
    private final long copyRevision;

    public SVNLogEntryPath(String path, char type, SVNNodeKind kind, String copyPath, long copyRevision) {
        this.path = path;
        this.type = type;
        this.kind = kind;
        this.copyPath = copyPath;
        this.copyRevision = copyRevision;
    }

    public String getPath() {
        return path;
    }

    /** 'A', 'M', 'D' or 'R'. */
    public char getType() {
        return type;
    }

    public SVNNodeKind getKind() {
        return kind;
    }

    public String getCopyPath() {
        return copyPath;
    }

    /** -1 when the path was not copied. */
    public long getCopyRevision() {
        return copyRevision;
    }
}

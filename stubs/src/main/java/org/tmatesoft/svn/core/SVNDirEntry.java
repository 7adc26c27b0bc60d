// Stand-in for the SVN client library: a node of a repository with its last-changed revision, author and date.
package org.tmatesoft.svn.core;

import java.util.Date;

public class SVNDirEntry {

    private final SVNURL url;
    private final String name;
    private final SVNNodeKind kind;
    private final long size;
    private final long revision;
    private final Date date;
    private final String author;

    public SVNDirEntry(SVNURL url, String name, SVNNodeKind kind, long size, long revision, Date date, String author) {
        this.url = url;
        this.name = name;
        this.kind = kind;
        this.size = size;
        this.revision = revision;
        this.date = date;
        this.author = author;
    }

    public SVNURL getURL() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getRelativePath() {
        return name;
    }

    public SVNNodeKind getKind() {
        return kind;
    }

    public long getSize() {
        return size;
    }

    /** The revision in which the node last changed. */
    public long getRevision() {
        return revision;
    }

    public Date getDate() {
        return date;
    }

    public String getAuthor() {
        return author;
    }
}

// Stand-in for the SVN client library: one revision of a log operation.
package org.tmatesoft.svn.core;

import java.util.Date;
import java.util.Map;

public class SVNLogEntry {

    private final Map<String, SVNLogEntryPath> changedPaths;
    private final long revision;
    private final String author;
    private final Date date;
    private final String message;

    public SVNLogEntry(Map<String, SVNLogEntryPath> changedPaths, long revision, String author, Date date, String message) {
        this.changedPaths = changedPaths;
        this.revision = revision;
        this.author = author;
        this.date = date;
        this.message = message;
    }

    /** Paths from the repository root; empty unless changed paths were asked for. */
    public Map<String, SVNLogEntryPath> getChangedPaths() {
        return changedPaths;
    }

    public long getRevision() {
        return revision;
    }

    public String getAuthor() {
        return author;
    }

    public Date getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }
}

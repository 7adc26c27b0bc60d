// Stand-in for the translation engine: an SVN log entry.
package com.a.a.a.c;

import com.a.a.a.d.au;

import org.eclipse.jgit.lib.PersonIdent;

public class M {

    private final long revision;
    private final f changes;
    private final au url;
    private final String uuid;

    public M(long revision, f changes, PersonIdent author, String svnAuthor, String message, au url, String uuid) {
        this.revision = revision;
        this.changes = changes;
        this.url = url;
        this.uuid = uuid;
    }

    /** The changed paths. */
    public f b() {
        return changes;
    }

    @Override
    public String toString() {
        return "r" + revision + " of " + url + " (" + uuid + ")";
    }
}

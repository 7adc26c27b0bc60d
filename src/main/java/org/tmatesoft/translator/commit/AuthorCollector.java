/*
 * Counts distinct authors from two sources in one set. Subversion log entries add their author
 * string unchanged, and Git commits add a lowercased "name <email>" string, so getAuthorCount is
 * the number of different strings seen.
 */
package org.tmatesoft.translator.commit;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;

public class AuthorCollector implements ISVNLogEntryHandler, CommitHandler {

    private final Set authors = new HashSet();

    public void handleLogEntry(SVNLogEntry svnLogEntry) {
        // A null log entry is ignored, but an entry with a null author adds null, which counts as
        // one author.
        if (svnLogEntry == null) return;

        addAuthor(svnLogEntry.getAuthor());
    }

    @Override
    public void handleCommit(@NotNull File directory, @NotNull ObjectId commitId, @NotNull PersonIdent author, @Nullable String upstreamId) {
        String ident = formatAuthor(author);
        addAuthor(ident);
    }

    @NotNull
    private String formatAuthor(@Nullable PersonIdent author) {
        if (author == null) return "";

        StringBuilder text = new StringBuilder();

        if (author.getName() != null) {
            // case insensitive
            text.append(author.getName().toLowerCase());
        }

        // The brackets are always written, so a missing email gives "name <>" and a missing name
        // gives " <email>".
        text.append(" <");

        if (author.getEmailAddress() != null) {
            // case insensitive
            text.append(author.getEmailAddress().toLowerCase());
        }

        text.append(">");
        return text.toString();
    }

    private void addAuthor(@Nullable String author) {
        authors.add(author);
    }

    public int getAuthorCount() {
        return authors.size();
    }

}

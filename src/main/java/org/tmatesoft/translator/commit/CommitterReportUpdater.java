/*
 * Adds the author of each newly translated commit to a committer report that has up to two
 * sections. create returns CommitListener.NONE unless the report key exists, is not skipped and
 * has at least one enabled limit; otherwise the updater keeps both limits and the time it was
 * built. onCommit skips marker commits, commits without a revision or author, and commits dated
 * before that time. It then brackets one report update with begin and end: open, add one entry per
 * enabled section, write, and restore the earlier date.
 */
package org.tmatesoft.translator.commit;

import java.io.File;
import java.util.Date;

import com.vcs.git.core.util.context.RepositoryContext;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.ReportOptions;
import org.tmatesoft.translator.report.CommitEntry;
import org.tmatesoft.translator.report.ReportSection;
import org.tmatesoft.translator.listener.CommitListener;
import org.tmatesoft.translator.listener.event.CommitEvent;
import org.tmatesoft.translator.logging.TranslatorLog;
import org.tmatesoft.translator.util.CommitterReport;
import org.tmatesoft.translator.util.TranslatorException;
import com.vcs.git.core.model.RevisionObject;

public class CommitterReportUpdater implements CommitListener {

    public static CommitListener create(@NotNull File directory,
                                        @NotNull ReportOptions settings,
                                        @NotNull CommitterReport report,
                                        @NotNull RepositoryContext context) {

        final String id = settings.getKey();

        if (id == null) return CommitListener.NONE;

        if (settings.isSkipped(id)) {
            return CommitListener.NONE;
        }

        final int first = settings.getFirstLimit(id);
        final int second = settings.getSecondLimit(id);

        // A limit is enabled when it is positive and not Integer.MAX_VALUE; for example, first 0
        // and second 5 still creates an updater, which then fills only the second section.
        if (first <= 0 || first == Integer.MAX_VALUE) {
            if (second <= 0 || second == Integer.MAX_VALUE) {
                return CommitListener.NONE;
            }
        }

        return new CommitterReportUpdater(directory, context, report, first, second);
    }

    @NotNull
    private final File directory;

    @NotNull
    private final RepositoryContext context;

    @NotNull
    private final CommitterReport report;

    private final int firstLimit;
    private final int secondLimit;

    private final Date startDate;

    public CommitterReportUpdater(@NotNull File directory,
                                  @NotNull RepositoryContext context,
                                  @NotNull CommitterReport report,
                                  int firstLimit,
                                  int secondLimit) {
        this.directory = directory;
        this.context = context;
        this.report = report;
        this.firstLimit = firstLimit;
        this.secondLimit = secondLimit;
        this.startDate = Clock.now();
    }

    private boolean isAfterStart(@NotNull Date commitDate) {
        if (startDate == null) return true;
        // The test is inclusive: a commit dated exactly at the start time is counted.
        return commitDate.after(startDate) || commitDate.equals(startDate);
    }

    public void onCommit(@NotNull CommitEvent event) {
        if (event.getCommit().getMarker() != null) {
            // marker commit
            return;
        }

        RevisionObject revision = event.getCommit().getInfo().getRevision();
        if (revision == null) return;

        PersonIdent author = event.getCommit().getInfo().getIdent();
        if (author == null) return;

        // Uses the author ident's timestamp, so commits older than this updater are left out of
        // the report.
        if (!isAfterStart(author.getWhen())) {
            return;
        }

        final String name = CommitterReport.getShortName(author);

        try {
            report.begin();

            report.open(directory, context);

            // The date read before the update is set back after writing, so adding entries leaves
            // the report's date as it was.
            final Date before = report.getDate();
            final CommitEntry commit = new CommitEntry(author, name, revision.toString(), directory);

            final ReportSection first = report.getFirstSection();
            // The limit test from create is repeated for each section because only one limit may
            // be enabled; a missing section is skipped too.
            if (firstLimit > 0 && firstLimit != Integer.MAX_VALUE && first != null) {
                first.add(commit);
            }

            final ReportSection second = report.getSecondSection();
            if (secondLimit > 0 && secondLimit != Integer.MAX_VALUE && second != null) {
                second.add(commit);
            }

            report.write();
            report.setDate(before);
            report.end();
        } catch (TranslatorException e) {
            // A report failure is logged and not rethrown, so commit processing goes on.
            TranslatorLog.getLogger().info("Failed to update committer report: %s <%s>", author.getName(), author.getEmailAddress());
        }
    }
}

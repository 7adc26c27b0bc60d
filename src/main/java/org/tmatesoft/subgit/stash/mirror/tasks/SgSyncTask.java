/*
 * Runs a Subversion synchronization, or an import, for one repository mirror, shows its progress
 * and collects every ref it touches. runSecurely picks the operation label and calls
 * runSyncCommands, which calls doSync. doSync builds a proxy that reports back to this task,
 * checks any ref deltas, calls the preSync hook and then proxy.a. While proxy.a runs, the progress
 * callbacks fill updatedRefs, conflictedRefs and the progress range. When doSync finishes it
 * drains those sets into a repository refresh. postRunSecurely then decides what comes next: it
 * clears the import flag, schedules another sync or pauses the mirror.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.a.a.a.c.aT;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.translator.b.G;
import org.tmatesoft.translator.e.i;
import org.tmatesoft.translator.logging.SubgitLogger;
import org.tmatesoft.translator.i.a;
import org.tmatesoft.translator.i.f;
import org.tmatesoft.translator.i.g;
import org.tmatesoft.translator.i.j;
import org.tmatesoft.translator.i.k;
import org.tmatesoft.translator.i.o;
import org.tmatesoft.translator.i.p;
import org.tmatesoft.translator.k.n;
import org.tmatesoft.translator.m.aQ;
import org.tmatesoft.translator.m.ae;
import org.tmatesoft.translator.m.bd;
import org.tmatesoft.translator.m.d.b;
import org.tmatesoft.translator.m.d.h;
import org.tmatesoft.translator.util.y;

public class SgSyncTask extends SgRepositoryTask implements a {

    /**
     * Filled by doneTranslation and failedTranslation while proxy.a runs, then drained and cleared
     * in doSync's finally block.
     */
    private final Set<i> updatedRefs = new HashSet<>();
    /**
     * Filled only by doneConflictResolution and drained together with updatedRefs.
     */
    private final Set<i> conflictedRefs = new HashSet<>();

    /**
     * Holds only the latest range message. Every phase start and end resets it, so a range left
     * over from one phase never scales the revisions of the next.
     */
    private final ProgressRange progressRange = new ProgressRange();

    /**
     * Set in runSecurely before runSyncCommands, so every progress message shows "Importing" or
     * "Synchronizing".
     */
    private String readableOperationName;

    public SgSyncTask(SgTaskScheduler taskScheduler, String name, SgMirrorScope scope, long scheduledTime, Serializable parameters, SgMirrorService mirrorService, EscalatedSecurityContext escalatedSecurityContext) {
        super(taskScheduler, name, scope, scheduledTime, parameters, mirrorService, escalatedSecurityContext);
    }

    @Override
    public boolean shouldCancel(SgTask task) {
        // Don't abort sync for 'push', 'apply' and the unsynced remove/restore tasks
        return !("push".equals(task.getName())
                || "apply".equals(task.getName())
                || "unsynced-remove".equals(task.getName())
                || "unsynced-restore".equals(task.getName()));
    }

    @Override
    protected EnumSet getApplicableStages() {
        // Only a mirror in the INSTALLED stage gets this task.
        return EnumSet.of(SgMirrorStage.INSTALLED);
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot settings) {
        super.runSecurely(settings);

        readableOperationName = isImport() ? "Importing" : "Synchronizing";

        runSyncCommands(settings);

    }

    protected void runSyncCommands(SgSettingsSnapshot settings) {
        setProgressMessage("%s...", 100, readableOperationName);

        // An empty delta list gives validateRefDeltas nothing to reject, so it can never throw
        // here.
        doSync(settings, Collections.emptyList());
    }

    /**
     * Runs proxy.a with the given deltas. The finally block refreshes the repository even when
     * validation or translation throws, but skips the refresh on SHUTDOWN.
     */
    protected void doSync(SgSettingsSnapshot settings, Collection refDeltas) {
        Collection<i> finalTouchedRefs = new HashSet<>();
        h proxy = createProxySync(settings);
        try {
            if (refDeltas != null) {
                // Any rejected delta throws here, before preSync and translation, and the SYNCED
                // time is then not written.
                validateRefDeltas(refDeltas, proxy.b());
            }

            preSync(proxy.c());

            proxy.a(this, new ArrayList(refDeltas));

            // Written only when proxy.a returns normally, so a failed sync leaves the previous
            // SYNCED time in place.
            getMirrorService().createSettings((SgMirrorScope) getScope()).set(SgMirrorOption.SYNCED, System.currentTimeMillis());
        } finally {
            // On SHUTDOWN the sets keep their contents and no refresh or license update happens.
            if (getState() != SgTaskState.SHUTDOWN) {
                finalTouchedRefs.addAll(updatedRefs);
                finalTouchedRefs.addAll(conflictedRefs);

                // Cleared so that a later run of this same instance does not report these refs
                // again.
                updatedRefs.clear();
                conflictedRefs.clear();

                SubgitLogger.getLogger().info("about to refresh repository");
                for (i ref : finalTouchedRefs) {
                    SubgitLogger.getLogger().info("    ref delta: " + ref);
                }

                // The HashSet joins updated and conflicted refs, so a ref reported by both is
                // refreshed once.
                getMirrorService().forceRepositoryRefresh(getRepository(), finalTouchedRefs);

                getMirrorService().getLicenseManager().updateLicenseInfo(getRepositoryDirectory());
            }
        }
    }

    /**
     * If repo.R() is empty, nothing is checked. Otherwise the F() of its first entry is compared
     * with each delta's a() through aQ.a. All mismatches are collected and passed to n.f, and a
     * single y is thrown carrying that message.
     */
    private void validateRefDeltas(@NotNull Collection<i> refDeltas, @NotNull b repo) {
        List branchInfos = repo.R();
        if (branchInfos.size() > 0) {
            aT currentProviderId = ((ae) branchInfos.get(0)).F();
            List badRefs = new ArrayList();
            for (i refDelta : refDeltas) {
                if (!aQ.a(currentProviderId, refDelta.a())) {
                    badRefs.add(refDelta);
                }
            }
            if (badRefs.size() > 0) {
                String msg = n.f(badRefs);
                throw new y(msg, new Object[0]);
            }
        }
    }

    /**
     * Hook that does nothing here. It runs after delta validation and before proxy.a, and receives
     * proxy.c().
     */
    protected void preSync(@NotNull G translatorSession) {
    }

    @NotNull
    protected h createProxySync(SgSettings repositorySettings) {
        // The proxy gets this task as its listener and an authors mapping before it is returned,
        // so the callbacks receive progress from the first revision.
        h proxy = (h) createProxyRepository(repositorySettings).q();
        // report translation progress to this task
        proxy.a(this);
        proxy.a(getMirrorService().getAuthorsService().loadAuthorsMapping(repositorySettings, getRepositoryArea()));
        return proxy;
    }

    @Override
    public void postRunSecurely(SgSettingsSnapshot settings) {
        SgTaskState state = getState();
        if (state == SgTaskState.SUCCESS || state == SgTaskState.FAILED) {
            if (state == SgTaskState.SUCCESS && isImport()) {
                setImportAndPaused(false, true);
            } else if (settings.get(SgMirrorOption.SVN_FETCH_INTERVAL) > 0) {
                schedule("sync", System.currentTimeMillis() + settings.get(SgMirrorOption.SVN_FETCH_INTERVAL) * 1000);
            }
        } else if (state == SgTaskState.CANCELLED) {
            // pause the mirror after a cancelled sync
            setPaused(true);
        }
    }

    @Override
    public void startTranslation(@NotNull j message) {
        // With no range, computeProgress falls back to 100 and getTotal to -1.
        progressRange.reset();
    }

    @Override
    public void onProgressRange(@NotNull g message) {
        SubgitLogger.getLogger().info("progress range: " + message);
        progressRange.setRangeMessage(message);
    }

    @Override
    public void onTranslation(@NotNull p message) {
        // The bd.a branch reports message.d(). For example, with a range of 100 to 200 and d()
        // equal to 150, the progress is 50 and the message reads "revision 150 of 200". Every
        // other kind reports message.b() at 100.
        if (message.a() == bd.a) {
            if (progressRange != null && progressRange.getTotal() > 0) {
                setProgressMessage("%s, revision %s of %s translated...", progressRange.computeProgress(message.d()), readableOperationName, message.d(), progressRange.getTotal());
            } else {
                setProgressMessage("%s, revision %s translated...", 100, readableOperationName, message.d());
            }
        } else {
            setProgressMessage("%s, commit %s translated...", 100, readableOperationName, message.b());
        }
    }

    @Override
    public void onSkipCommit(@NotNull org.tmatesoft.translator.i.h message) {
    }

    @Override
    public void startConflictResolution(@NotNull org.tmatesoft.translator.i.i message) {
        progressRange.reset();
    }

    @Override
    public void doneConflictResolution(@NotNull f message) {
        conflictedRefs.addAll(message.b());
        progressRange.reset();
    }

    @Override
    public void doneTranslation(@NotNull o message) {
        // doneTranslation, failedTranslation and doneConflictResolution all add message.b(), so
        // refs from any finished or failed phase are refreshed in doSync.
        updatedRefs.addAll(message.b());
        progressRange.reset();
    }

    @Override
    public void syncDone(@NotNull k message) {
        progressRange.reset();
    }

    @Override
    public void failedTranslation(o message, Throwable error) {
        // Refs from a failed translation are added as well, so doSync's finally block refreshes
        // them like successful ones.
        updatedRefs.addAll(message.b());
        progressRange.reset();
    }

    /**
     * A null rangeMessage means that no range is known.
     */
    private static class ProgressRange {

        private g rangeMessage;

        public void setRangeMessage(g rangeMessage) {
            this.rangeMessage = rangeMessage;
        }

        public void reset() {
            setRangeMessage(null);
        }

        /**
         * Returns 0 to 99 inside the range and 100 in every other case. With b()=100 and c()=200,
         * current 100 gives 0, 199 gives 99, and both 200 and 50 give 100. The cast truncates, so
         * 199.5 percent of the way would still give 99.
         */
        public int computeProgress(long currentProgress) {
            if (rangeMessage == null) {
                return 100;
            }
            long total = rangeMessage.c() - rangeMessage.b();
            if (total <= 0) {
                return 100;
            }
            long diff = currentProgress - rangeMessage.b();
            if (diff < 0 || diff >= total) {
                return 100;
            }
            return (int) (((double) diff / (double) total) * 100);
        }

        public long getTotal() {
            // Returns the range end c(), not its length. A value of -1 when no range is set makes
            // onTranslation use the message without a total.
            return rangeMessage != null ? rangeMessage.c() : -1;
        }

    }
}

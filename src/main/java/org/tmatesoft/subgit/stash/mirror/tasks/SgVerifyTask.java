/*
 * Repository task that runs a verification pass over a mirror in the INSTALLED stage and saves its
 * outcome as the VERIFY_INFO setting. runSecurely skips paused mirrors and mirrors whose stored
 * info is already completed. Otherwise it builds an aL action on a proxy repository, passes this
 * task to it, hands over the last stored revision and calls a(). The callback methods record the
 * revision range, the latest revision and every reported issue in fields. postRunSecurely then
 * turns those fields into a new VERIFY_INFO and schedules a sync or upgrade task, depending on the
 * stage read in runSecurely.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.bitbucket.user.EscalatedSecurityContext;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsEditor;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgVerifyInfo;
import org.tmatesoft.translator.a.l;
import org.tmatesoft.translator.m.aL;
import org.tmatesoft.translator.m.a_2;
import org.tmatesoft.translator.m.bi;
import org.tmatesoft.translator.m.d.b;

public class SgVerifyTask extends SgRepositoryTask implements l {

    /**
     * A value of -1 means no range has been reported yet; onProgress then falls back to the
     * caller's percentage.
     */
    private long endRevision = -1;
    private long startRevision = -1;
    /**
     * Set in runSecurely and read in postRunSecurely, so runSecurely must have run first; while it
     * is null, neither a sync nor an upgrade is scheduled.
     */
    private SgMirrorStage stage;
    /**
     * Created on the first reported issue; it stays null if none arrive.
     */
    private Collection<bi> issues;
    private boolean verifyStarted;
    /**
     * Last revision seen by onProgress and saved as the resume point. It stays 0 if onProgress
     * never ran, and runSecurely only resumes from values above 0.
     */
    private long verifiedRevision;

    public SgVerifyTask(SgTaskScheduler scheduler, String name, SgMirrorScope scope, long timeToRun,
            Serializable parameters, SgMirrorService mirrorService, EscalatedSecurityContext securityContext) {
        super(scheduler, name, scope, timeToRun, parameters, mirrorService, securityContext);
    }

    @Override
    protected EnumSet getApplicableStages() {
        return EnumSet.of(SgMirrorStage.INSTALLED);
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot settings) {
        super.runSecurely(settings);

        stage = settings.get(SgMirrorOption.STAGE);
        SgVerifyInfo verifyInfo = settings.get(SgMirrorOption.VERIFY_INFO);

        if (isPaused()) {
            getLogger().info("skipping paused mirror");
            return;
        }

        // A completed verify is never repeated. Returning here leaves verifyStarted false, so
        // postRunSecurely does not overwrite the stored info.
        if (verifyInfo != null && verifyInfo.isVerifyCompleted()) {
            getLogger().info("mirror is already verified:");
            getLogger().info("version:   " + verifyInfo.getVerifiedVersion());
            getLogger().info("revision:  " + verifyInfo.getVerifiedRevision());
            getLogger().info("completed: " + verifyInfo.isVerifyCompleted());
            getLogger().info("errors:");
            for (int i = 0; i < verifyInfo.getIssues().length; i++) {
                getLogger().info("      : " + verifyInfo.getIssues()[i].toString());
            }

            return;
        }

        b repository = createProxyRepository(settings);

        aL action = new aL(repository);
        action.a((a_2) this);
        action.a((l) this);
        // Resume point of an interrupted earlier run. For example, stored revision 500 with
        // completed false is handed to action.a(long) before the start.
        if (verifyInfo != null && verifyInfo.getVerifiedRevision() > 0) {
            getLogger().info("verify was not completed, will start from revision " + verifyInfo.getVerifiedRevision());
            action.a(verifyInfo.getVerifiedRevision());
        }

        getLogger().info("starting verify");
        // postRunSecurely saves VERIFY_INFO only when this flag is set, and only this path sets
        // it.
        verifyStarted = true;

        action.a();
    }

    @Override
    public void postRunSecurely(SgSettingsSnapshot settings) {
        if (verifyStarted) {
            // Completed is true only when the task state is SUCCESS, and the revision is the last
            // one from onProgress, so a failed run still stores where to resume.
            SgVerifyInfo verifyInfo = new SgVerifyInfo.Builder()
                    .setCompleted(getState() == SgTaskState.SUCCESS)
                    .setRevision(verifiedRevision)
                    .setVersion(getMirrorService().getPluginVersion())
                    .setIssues(issues)
                    .build();

            getLogger().info("updating verify information:");
            getLogger().info("version:   " + verifyInfo.getVerifiedVersion());
            getLogger().info("revision:  " + verifyInfo.getVerifiedRevision());
            getLogger().info("completed: " + verifyInfo.isVerifyCompleted());
            getLogger().info("errors:");
            for (int i = 0; i < verifyInfo.getIssues().length; i++) {
                getLogger().info("      : " + verifyInfo.getIssues()[i].toString());
            }

            SgSettingsEditor editor = getSettingsEditor();
            editor.set(SgMirrorOption.VERIFY_INFO, verifyInfo);
            editor.save();
        }

        // Both options must hold values, since they are unboxed. A sync follows only if
        // fetching or import is on.
        if (stage == SgMirrorStage.INSTALLED && !isPaused()) {
            if (getUserSettings().get(SgMirrorOption.SVN_FETCH_INTERVAL) > 0
                    || getUserSettings().get(SgMirrorOption.IMPORT).booleanValue()) {
                schedule("sync");
            }
        }

        // LEGACY mirrors get an upgrade task instead of a sync.
        if (stage == SgMirrorStage.LEGACY) {
            schedule("upgrade");
        }
    }

    @Override
    public void startLocationVerification(File subversionRepositoryRoot, long startRevision, long headRevision) {
        // Kept for onProgress, which turns revisions into a percentage of this range.
        this.startRevision = startRevision;
        this.endRevision = headRevision;

        getLogger().info("verifying revision range: " + startRevision + ":" + headRevision);
    }

    @Override
    public void endVerification(File subversionRepositoryRoot) {
    }

    @Override
    public void endLocationVerification(File subversionRepositoryRoot, File gitRepositoryDir) {

    }

    @Override
    public void startVerification(File gitRepositoryDir) {
    }

    @Override
    public void onProgress(int percentage, long currentSvnRev) {
        // Recorded before the checks, so the resume revision is kept even when the range cannot be
        // used.
        this.verifiedRevision = currentSvnRev;

        // Additional safety checks
        if (startRevision < 0 || endRevision < startRevision || currentSvnRev < startRevision) {
            setProgressMessage("Verified revision " + currentSvnRev, percentage);
            return;
        }

        double range = endRevision - startRevision;
        // Example: range 100:300 and revision 150 give (150-100)/200*100 = 25 percent.
        int progress = (int) ((((double) currentSvnRev - startRevision) / range) * 100);

        setProgressMessage("Verified revision " + currentSvnRev, progress);
    }

    @Override
    public void onRevision(bi issue) {
        // Created lazily, so a run with no issues leaves the field null.
        if (issues == null) {
            issues = new ArrayList<>();
        }
        issues.add(issue);
    }
}

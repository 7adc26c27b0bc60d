/*
 * Removes a mirror from a repository or project. For repository scope it deletes files under the
 * repository layout, and then it clears the mirror settings if the parameters ask for it.
 * isRunnable adds a check for repository scope that the repository and its mirror file exist.
 * isApplicableFor limits the task to project and repository scopes and, for a repository, to the
 * listed stages. Parameters fall back to DEFAULT, which keeps settings and logs.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.a.a.a.c.C;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.util.Operation;

import java.io.File;
import java.io.Serializable;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSetting;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgFileUtil;
import org.tmatesoft.translator.m.d.c;
import org.tmatesoft.translator.m.l;

public class SgUninstallTask extends SgMirrorTask {

    /**
     * Used for the repository lookup in isRunnable and for settings access in deleteSettings.
     */
    final SgMirrorService mirrorService;

    public SgUninstallTask(
            SgTaskScheduler taskScheduler, String name, SgMirrorScope mirrorScope, long scheduledTime, Serializable params,
            SgMirrorService mirrorService, EscalatedSecurityContext escalatedSecurityContext) {
        super(taskScheduler, name, mirrorScope, scheduledTime, params, escalatedSecurityContext);
        this.mirrorService = mirrorService;
    }

    @Override
    public boolean isRunnable() {
        // Only scopes that are neither global nor project get the extra check. Global and project
        // scopes use just super.isRunnable.
        if (!((SgMirrorScope) getScope()).isGlobal() && !((SgMirrorScope) getScope()).isProject()) {
            // runnable only while the repository exists and its mirror file is readable
            try {
                // super.isRunnable is checked first, so the lookup is skipped when it is false,
                // and any throwable from the operation makes the task not runnable.
                return super.isRunnable() && runSecurely(new Operation<Boolean, Throwable>() {
                    @Override
                    public Boolean perform() throws Throwable {
                        Repository repository = mirrorService.getRepositoryService().getById(((SgMirrorScope) getScope()).getRepositoryId());
                        if (repository != null) {
                            l repositoryLayout = c.b(mirrorService.getApplicationPropertiesService().getRepositoryDir(repository));
                            return SgFileUtil.isFileExistsAndReadable(repositoryLayout.g());
                        }
                        return false;
                    }
                });
            } catch (Throwable e) {
                return false;
            }
        }
        return super.isRunnable();
    }

    @Override
    public boolean isApplicableFor(SgSettingsSnapshot settings) {
        if (!super.isApplicableFor(settings)) {
            return false;
        }
        // A global scope is never applicable.
        if (!((SgMirrorScope) getScope()).isProject() && !((SgMirrorScope) getScope()).isRepository()) {
            return false;
        }
        if (((SgMirrorScope) getScope()).isRepository()) {
            SgMirrorStage stage = settings.get(SgMirrorOption.STAGE);
            // Any stage not listed here, or a null stage, makes the task not applicable.
            return stage == SgMirrorStage.LEGACY
                    || stage == SgMirrorStage.NO_LICENSE
                    || stage == SgMirrorStage.INSTALLED
                    || stage == SgMirrorStage.CONFIGURED
                    || stage == SgMirrorStage.PAUSED
                    || stage == SgMirrorStage.UNKNOWN;
        } else {
            return true;
        }
    }

    @Override
    protected SgUninstallTaskParameters getParameters() {
        // Parameters of any other type, or none, fall back to DEFAULT, because instanceof is false
        // for null.
        if (super.getParameters() instanceof SgUninstallTaskParameters) {
            return (SgUninstallTaskParameters) super.getParameters();
        } else {
            return SgUninstallTaskParameters.DEFAULT;
        }
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot settings) {
        super.runSecurely(settings);
        // File deletion happens only for repository scope, while settings are handled for every
        // scope.
        if (((SgMirrorScope) getScope()).isRepository()) {
            File repo = settings.get(SgMirrorOption.REPOSITORY_PATH);
            // A null REPOSITORY_PATH skips the file deletion, but settings are still cleared.
            if (repo != null) {
                l repositoryLayout = c.b(repo);
                deleteFiles(repositoryLayout);
            }
        }
        deleteSettings();
    }

    private void deleteSettings() {
        if (getParameters().isDeleteSettings()) {
            // delete all mirror settings
            SgSettings mirrorSettings = mirrorService.createSettings((SgMirrorScope) getScope());
            for (SgSetting setting : SgMirrorOption.all()) {
                // Each option from SgMirrorOption.all() is set to null.
                mirrorSettings.set(setting, null);
            }
        }
    }

    private void deleteFiles(l repositoryLayout) {
        // With isDeleteLogs the whole i() directory is deleted. Otherwise each entry except l() is
        // deleted. listFiles returns null for a missing directory or on an I/O error, and then
        // nothing is deleted.
        File metadata = repositoryLayout.i();
        if (getParameters().isDeleteLogs()) {
            C.b(metadata);
        } else {
            File[] files = metadata.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.equals(repositoryLayout.l())) { // keep the logs in place
                        C.b(file);
                    }
                }
            }
        }
        // Runs in both branches, so the "svn" directory under d() is always removed.
        C.b(new File(repositoryLayout.d(), "svn"));
    }

}

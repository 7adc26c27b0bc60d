/*
 * Bootstraps the mirror for the global scope. It records the mirror stage, sizes the scheduler's
 * executor pools, fills in default settings, copies legacy authors and password files into the
 * data directory, then pages through the repositories and asks the scheduler to bootstrap each one
 * that passes the tracking-mode filter. Runs for a non-global scope, or with the REFRESH_BOOTSTRAP
 * parameter, only record the stage. For repository scopes in the LEGACY or INSTALLED stage,
 * postRunSecurely then schedules a verify task. The stage field carries state from runSecurely to
 * postRunSecurely, so it stays null unless runSecurely ran first.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;

import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsEditor;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgFileUtil;
import org.tmatesoft.subgit.stash.mirror.util.SgPerformanceOption;
import org.tmatesoft.subgit.stash.mirror.util.SgRepositoryFilter;
import org.tmatesoft.subgit.stash.mirror.util.SgSchedulerOptions;
import org.tmatesoft.translator.b.e;
import org.tmatesoft.translator.util.r;

public class SgBootstrapTask extends SgMirrorTask {

    private final SgMirrorService mirrorService;
    /**
     * Non-null only when the task parameters are an SgBootstrapSchedule; it enables cancelling
     * other tasks and supplies the next verify time.
     */
    private final SgBootstrapSchedule schedule;
    /**
     * Set in runSecurely and read in postRunSecurely; while null, no verify task is scheduled.
     */
    private SgMirrorStage stage;

    public SgBootstrapTask(SgTaskScheduler scheduler, String name, SgMirrorScope scope, long time, Serializable parameters, SgMirrorService mirrorService, EscalatedSecurityContext escalatedSecurityContext) {
        super(scheduler, name, scope, time, parameters, escalatedSecurityContext);

        this.mirrorService = mirrorService;
        if (getParameters() instanceof SgBootstrapSchedule) {
            this.schedule = (SgBootstrapSchedule) super.getParameters();
        } else {
            this.schedule = null;
        }
    }

    /**
     * Only a scheduled bootstrap cancels anything, and only tasks that are pending or not yet
     * started; with a null schedule this always returns false.
     */
    @Override
    public boolean shouldCancel(SgTask task) {
        return schedule != null
                && (task.getState() == SgTaskState.PENDING || !task.isStarted());
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot settings) {
        super.runSecurely(settings);

        // Compared by identity with the scheduler constant, so only that exact object marks a
        // refresh run.
        boolean refresh = getParameters() == SgTaskScheduler.REFRESH_BOOTSTRAP;

        // Read before the early return so that repository-scope runs also have a stage for
        // postRunSecurely.
        this.stage = settings.get(SgMirrorOption.STAGE);

        if (!((SgMirrorScope) getScope()).isGlobal() || refresh) {
            return;
        }

        mirrorService.setLogLevel(settings.get(SgMirrorOption.LOG_LEVEL));

        // In the NO_LICENSE stage no defaults are written and no repository is bootstrapped; only
        // the log level above is applied.
        if (stage != SgMirrorStage.NO_LICENSE) {
            initDefaultSettings((SgMirrorScope) getScope(), settings);

            // The tracking mode comes from newly created global settings rather than from the
            // snapshot, after initDefaultSettings has saved its edits.
            SgPerformanceOption performance = mirrorService.createSettings(SgMirrorScope.global()).get(SgMirrorOption.MIRROR_TRACKING_MODE);

            try {
                // Parent-scope updates are switched off for the bulk bootstrap, and the finally
                // block turns them back on even if bootstrapping throws.
                getScheduler().setUpdateParentScopes(false);
                bootstrapRepositories((SgMirrorScope) getScope(), performance);
            } finally {
                getScheduler().setUpdateParentScopes(true);
            }
        }
    }

    private void initDefaultSettings(SgMirrorScope scope, SgSettingsSnapshot settings) {
        SgSettingsEditor editor = settings.editor();

        if (scope.isGlobal()) {
            SgSchedulerOptions options = settings.get(SgMirrorOption.SCHEDULER_OPTIONS);
            int maxCoreRunnersCount = settings.get(SgMirrorOption.MAX_CORE_RUNNERS_COUNT);

            // A non-positive runner limit means no limit. For example, limit 0 and core count 0
            // give min(max(1, 0), Integer.MAX_VALUE) = 1, while limit 4 and core count 8 give 4.
            int maxRunsCount = options.getMaxRunnersCount() > 0 ? options.getMaxRunnersCount() : Integer.MAX_VALUE;
            int coreRunnersCount = Math.min(Math.max(1, maxCoreRunnersCount), maxRunsCount);

            getScheduler().setExecutorPoolSize("core", coreRunnersCount);

            getScheduler().setExecutorPoolSize("bootstrap", settings.get(SgMirrorOption.BOOTSTRAP_POOL_SIZE));
            getScheduler().setExecutorPoolSize("interactive", settings.get(SgMirrorOption.INTERACTIVE_POOL_SIZE));
            getScheduler().setExecutorPoolSize("rest", settings.get(SgMirrorOption.REST_POOL_SIZE));

            // The default domain is looked up only when none is set at this scope's own settings
            // type, so an existing value is kept.
            if (settings.get(SgMirrorOption.CORE_DEFAULT_DOMAIN, scope.getSettingsType()) == null) {
                editor.set(SgMirrorOption.CORE_DEFAULT_DOMAIN,
                        mirrorService.getAuthorsService().findDefaultDomain());
            }

            File legacyGlobalAuthorsFile =
                    mirrorService.getAuthorsService().getLegacyGlobalAuthorsFile();
            File newGlobalAuthorsFile =
                    mirrorService.getAuthorsService().getGlobalAuthorsFile();

            File legacyGlobalPasswordFile = new File(
                    mirrorService.getApplicationPropertiesService().getHomeDir(),
                    "subgit/passwd");
            File newGlobalPasswordFile = new File(
                    mirrorService.getApplicationPropertiesService().getDataDir(),
                    "subgit/passwd");

            // The copies run before the readability check below, so a copied legacy authors file
            // counts as present and no template is written.
            moveLegacyFileToShared(legacyGlobalAuthorsFile, newGlobalAuthorsFile);
            moveLegacyFileToShared(legacyGlobalPasswordFile, newGlobalPasswordFile);

            if (!SgFileUtil.isFileExistsAndReadable(newGlobalAuthorsFile)) {
                String globalAuthorsTemplate = r.a().f("authors");
                // A null template falls back to empty, so the written file holds at least the
                // trailing "#".
                if (globalAuthorsTemplate == null) {
                    globalAuthorsTemplate = "";
                }

                String escapedGlobalAuthorsTemplate = e.a(globalAuthorsTemplate);
                try {
                    mirrorService.writeTextFileContents(newGlobalAuthorsFile,
                            escapedGlobalAuthorsTemplate + "#");
                } catch (SgException e) {
                    // A write failure is logged and not rethrown, so the bootstrap still saves
                    // settings and continues.
                    getLogger().error(e.getMessage(), e);
                }
            }
        }

        // Saved for every scope, although only the global branch makes edits.
        editor.save();
    }

    /*
     * Copies a legacy file to its shared location unless the target already exists.
     */
    private void moveLegacyFileToShared(File legacyFile, File newFile) {
        // The target is never overwritten. A copy happens only when the legacy file is readable
        // and the target is not, and a failed copy is logged and ignored.
        if (SgFileUtil.isFileExistsAndReadable(legacyFile) &&
                !SgFileUtil.isFileExistsAndReadable(newFile)){

            getLogger().info("copying legacy file from: " + legacyFile.toPath());
            getLogger().info("to: " + newFile.toPath());

            try {
                Files.copy(legacyFile.toPath(), newFile.toPath());
            } catch (IOException e) {
                getLogger().info(e.getMessage(), e);
            }
        }
    }

    @Override
    protected void postRunSecurely(SgSettingsSnapshot settings) {
        // Requires a repository scope and the stage recorded by runSecurely. The verify time is -1
        // when this task has no schedule.
        if (((SgMirrorScope) getScope()).isRepository()
                && (stage == SgMirrorStage.LEGACY || stage == SgMirrorStage.INSTALLED)) {
            long verifyTime = schedule == null ? -1 : schedule.nextTime(settings);
            schedule("verify", verifyTime);
        }
    }

    private void bootstrapRepositories(SgMirrorScope scope, SgPerformanceOption mirrorMode) {
        // Counted in a full pass first so that progress can show "n of total"; an empty scope
        // returns before any paging.
        int totalCount = computeNumberOfRepositories(scope);
        int currentCount = 0;

        if (totalCount == 0) {
            return;
        }

        Project project;
        if (scope.isProject()) {
            project = mirrorService.getProjectService().getById(scope.getProjectId());
            // A project scope whose project is gone or has no key bootstraps nothing.
            if (project == null || project.getKey() == null) {
                return;
            }
        } else {
            project = null;
        }

        Page<? extends Repository> page = null;
        // One request of 1024 * 1024 entries usually covers every repository, but the loop still
        // follows next-page requests.
        PageRequest pageRequest = new PageRequestImpl(0, 1024 * 1024);
        do {
            page = project != null
                    ? mirrorService.getRepositoryService().findByProjectKey(project.getKey(), pageRequest)
                    : mirrorService.getRepositoryService().findAll(pageRequest);

            for (Repository repository : page.getValues()) {
                currentCount = currentCount + 1;

                // Truncated to an int for display; the third of eight repositories gives 3 / 8 *
                // 100 = 37.5, shown as 37.
                float progress = (float) currentCount / (float) totalCount * 100f;

                SgMirrorScope repositoryScope = SgMirrorScope.forRepository(repository);

                setProgressMessage("Processing %s / %s (%s of %s)...", (int) progress
                        , repository.getProject().getName()
                        , repository.getName()
                        , currentCount
                        , totalCount
                );

                if (isInterestingRepository(repositoryScope, repository, mirrorMode)) {
                    getLogger().info("repository [R-" + repository.getId() + "] considered interesting", repository.getId());
                    // Each match is handed to the scheduler with time -1 and this task's own
                    // parameters.
                    getScheduler().bootstrap(repositoryScope, -1, getParameters());
                }
            }

            // Paging stops on the last page or when no next-page request is returned.
            if (page.getIsLastPage()) {
                page = null;
            } else {
                pageRequest = page.getNextPageRequest();
            }
        } while (page != null && pageRequest != null);
    }

    /**
     * Uses the same project lookup and paging as bootstrapRepositories, so both passes see the
     * same repository set unless it changes between them.
     */
    private int computeNumberOfRepositories(SgMirrorScope scope) {
        getLogger().info("computing total number of repositories in " + scope);
        setProgressMessage("Computing number of repositories...", 100);

        int total = 0;
        Project project;
        if (scope.isProject()) {
            project = mirrorService.getProjectService().getById(scope.getProjectId());
            if (project == null || project.getKey() == null) {
                return 0;
            }
        } else {
            project = null;
        }

        Page<? extends Repository> page = null;
        PageRequest pageRequest = new PageRequestImpl(0, 1024 * 1024);
        do {
            page = project != null
                    ? mirrorService.getRepositoryService().findByProjectKey(project.getKey(), pageRequest)
                    : mirrorService.getRepositoryService().findAll(pageRequest);

            // Adds the number of entries on this page, not a grand total.
            total += page.getSize();

            if (page.getIsLastPage()) {
                page = null;
            } else {
                pageRequest = page.getNextPageRequest();
            }
        } while (page != null && pageRequest != null);

        getLogger().info("total number of repositories in " + scope + " : " + total);

        return total;
    }

    private boolean isInterestingRepository(SgMirrorScope scope, Repository repository, SgPerformanceOption mirrorMode) {
        if (repository == null) {
            return false;
        }

        try {
            File dir = mirrorService.getApplicationPropertiesService().getRepositoryDir(repository);
            // In TRACK_ACTIVE mode a repository qualifies only if its directory is an active
            // mirror and its own settings are not paused; other modes accept any directory related
            // to SubGit.
            if (mirrorMode == SgPerformanceOption.TRACK_ACTIVE) {
                if (SgRepositoryFilter.isActiveMirror(dir)) {
                    SgSettingsSnapshot settings = mirrorService.createSettings(scope);
                    return !settings.get(SgMirrorOption.PAUSED);
                } else {
                    return false;
                }
            } else {
                return SgRepositoryFilter.isRelatedToSubGit(dir);
            }
        } catch (Throwable e) {
            getLogger().info(e.getMessage(), e);
            return false;
        }
    }

}

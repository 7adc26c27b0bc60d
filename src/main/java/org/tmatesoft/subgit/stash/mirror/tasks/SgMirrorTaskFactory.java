/*
 * Maps task names from the scheduler to mirror task classes and answers the scheduler's questions
 * about scopes: what data to load, how repository data rolls up to parents, and which executor
 * runs a task. Each task built gets the mirror service (except the non-repository setOption task),
 * the one ADMIN-escalated security context and the "tasks" logger made here. createTask picks the
 * class by the base name with any "-rest" stripped, but keeps the full name on the task, and
 * getExecutorName later routes by that full name.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;

import java.io.Serializable;

import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskFactoryService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScope;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;

/**
 * Builds the mirror's tasks by name; a name ending in "-rest" gives the same task, run on the
 * "rest" executor. The scope data is the mirror state that SgMirrorService loads, and tasks run
 * with global admin rights.
 */
public class SgMirrorTaskFactory implements SgTaskFactoryService {

    private static final String REST_SUFFIX = "-rest";

    private final SgMirrorService mirrorService;
    private final EscalatedSecurityContext securityContext;
    private final Logger log;

    public SgMirrorTaskFactory(SgMirrorService mirrorService, SecurityService securityService, SgLoggerFactory loggerFactory) {
        this.mirrorService = mirrorService;
        // Created once and passed to every task, so task bodies act with ADMIN permission
        // whichever user caused the task.
        this.securityContext = securityService.withPermission(Permission.ADMIN, "mirror task");
        // Through SgLoggerFactory this writes to tasks.log in the add-on's log directory.
        this.log = loggerFactory.getLogger("tasks");
    }

    /**
     * Null for an unknown name.
     */
    @Override
    public SgTask createTask(SgTaskScheduler scheduler, String taskName, SgTaskScope taskScope, long timeToRun, Serializable parameters) {
        // The scheduler must pass an SgMirrorScope; any other scope type fails here with
        // ClassCastException.
        SgMirrorScope scope = (SgMirrorScope) taskScope;
        SgMirrorTask task;
        // Matching uses the base name: "sync-rest" selects case "sync", yet the task is built with
        // "sync-rest", so getExecutorName sends it to "rest".
        switch (taskName.endsWith(REST_SUFFIX) ? taskName.substring(0, taskName.length() - REST_SUFFIX.length()) : taskName) {
            case "bootstrap":
                task = new SgBootstrapTask(scheduler, taskName, scope, timeToRun, parameters, mirrorService, securityContext);
                break;
            case "configure":
                task = new SgConfigureTask(scheduler, taskName, scope, timeToRun, parameters, mirrorService, securityContext);
                break;
            case "start":
            case "start-import":
                // Tested on the full name, so "start-import-rest" also starts an import.
                task = new SgStartTask(scheduler, taskName, scope, timeToRun, parameters, taskName.startsWith("start-import"), mirrorService, securityContext);
                break;
            case "stop":
            case "stop-import":
                // Both names build the same class; the name passed in is the only difference here.
                task = new SgStopTask(scheduler, taskName, scope, timeToRun, parameters, mirrorService, securityContext);
                break;
            case "sync":
                task = new SgSyncTask(scheduler, taskName, scope, timeToRun, parameters, mirrorService, securityContext);
                break;
            case "push":
                task = new SgPushTask(scheduler, taskName, scope, timeToRun, parameters, mirrorService, securityContext);
                break;
            case "verify":
                task = new SgVerifyTask(scheduler, taskName, scope, timeToRun, parameters, mirrorService, securityContext);
                break;
            case "rebuild":
                task = new SgRebuildTask(scheduler, taskName, scope, timeToRun, parameters, mirrorService, securityContext);
                break;
            case "apply":
                task = new SgRepositoryApplyTask(scheduler, taskName, scope, timeToRun, parameters, mirrorService, securityContext);
                break;
            case "refresh":
                task = new SgRefreshTask(scheduler, taskName, scope, timeToRun, parameters, mirrorService, securityContext);
                break;
            case "reset":
            case "uninstall":
                task = new SgUninstallTask(scheduler, taskName, scope, timeToRun, parameters, mirrorService, securityContext);
                break;
            case "setOption":
                // Repository scopes get the repository task with the mirror service; project and
                // global scopes get a task built without it.
                task = scope.isRepository()
                        ? new SgSetRepositoryOptionTask(scheduler, taskName, scope, timeToRun, parameters, mirrorService, securityContext)
                        : new SgSetOptionTask(scheduler, taskName, scope, timeToRun, parameters, securityContext);
                break;
            case "repositoryMoved":
                task = new SgRepositoryMovedTask(scheduler, taskName, scope, timeToRun, parameters, mirrorService, securityContext);
                break;
            default:
                // Unknown names return before any logger is set.
                return null;
        }
        // Every built task logs to the shared "tasks" file.
        task.setLogger(log);
        return task;
    }

    @Override
    public Serializable loadData(SgTaskScope scope) {
        // Loaded per scope; the result is the data that run later receives and that the methods
        // below inspect.
        return mirrorService.loadState((SgMirrorScope) scope);
    }

    /**
     * A repository appears with its data in the views of its project and of the global scope.
     */
    @Override
    public Serializable getChildView(SgTaskScope scope, Serializable data) {
        // Project and global scopes contribute null to their parent's view.
        return ((SgMirrorScope) scope).isRepository() ? data : null;
    }

    @Override
    public boolean hasChildren(SgTaskScope scope, Serializable data) {
        // Global and project scopes report children whatever the data; a repository never does.
        return !((SgMirrorScope) scope).isRepository();
    }

    @Override
    public boolean publishParentOnChildChanges(SgTaskScope scope, Serializable data) {
        return ((SgMirrorScope) scope).isRepository();
    }

    @Override
    public String getBootstrapTaskName() {
        // Must match the "bootstrap" case in createTask and the exact-name check in
        // getExecutorName.
        return "bootstrap";
    }

    @Override
    public String toString(SgTaskScope scope, Serializable data) {
        // For a settings snapshot only its STAGE is shown; anything else goes through
        // String.valueOf, so null prints as "null".
        return data instanceof SgSettingsSnapshot ? String.valueOf(((SgSettingsSnapshot) data).get(SgMirrorOption.STAGE)) : String.valueOf(data);
    }

    @Override
    public void preRun(SgTask task) {
        // Called for every task before it runs, and postRun after it, with the final task state.
        log.info("[{}] {} started", task.getScope(), task.getName());
    }

    @Override
    public void postRun(SgTask task) {
        log.info("[{}] {} finished: {}", task.getScope(), task.getName(), task.getState());
    }

    /**
     * Bootstraps and the long sync and verify runs share the "bootstrap" and "core" pools; what
     * users and hooks wait for runs on "interactive", what REST asks for on "rest".
     */
    @Override
    public String getExecutorName(SgTaskScope scope, String taskName) {
        // Checked first, so "bootstrap-rest" and "sync-rest" go to "rest" rather than their usual
        // pools.
        if (taskName.endsWith(REST_SUFFIX)) {
            return "rest";
        }
        if ("bootstrap".equals(taskName)) {
            return "bootstrap";
        }
        // Exact names only: "push", "start" and each other task land on "interactive".
        return "sync".equals(taskName) || "verify".equals(taskName) ? SgTaskScheduler.CORE_EXECUTOR_NAME : "interactive";
    }

    /**
     * Only the global scope stays tracked while idle and unwatched.
     */
    @Override
    public boolean keepIdleSnapshot(SgTaskScope scope, Serializable data) {
        return ((SgMirrorScope) scope).isGlobal();
    }
}

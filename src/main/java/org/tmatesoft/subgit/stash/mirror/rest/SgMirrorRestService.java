/*
 * Exposes REST endpoints that turn HTTP requests into mirror tasks on the shared task scheduler
 * and report scheduler and cluster state as JSON. Endpoints resolve a repository, project or
 * global scope through getScope, then schedule a named task whose command name ends in "-rest", or
 * read a snapshot for that scope. Commands and option changes reach the scheduler through one of
 * the two scheduleCommand overloads, run inside securityService.withPermission with REPO_ADMIN.
 * Configure can block until its task ends and maps the final task state to an HTTP status. Status
 * calls borrow a snapshot queue per scope and always release it.
 */
package org.tmatesoft.subgit.stash.mirror.rest;

import com.atlassian.bitbucket.AuthorisationException;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionValidationService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.util.Operation;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.sun.jersey.spi.resource.Singleton;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgAuthorsService;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.json.SgJsonService;
import org.tmatesoft.subgit.stash.mirror.scheduler.ISgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.ISgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgClusterStatus;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskSchedulerService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskSchedulerSnapshot;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.settings.SgSetting;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorStartType;
import org.tmatesoft.subgit.stash.mirror.tasks.SgSetOptionTaskParameters;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.subgit.stash.mirror.util.SgRepositoryFilter;

/**
 * Jersey keeps one instance for all requests, so every field is final and set only in the
 * constructor; request handling keeps no per-request state in the object.
 */
@Singleton
@Path("/")
public class SgMirrorRestService {

    /**
     * Every log line from these endpoints goes to the logger named "rest".
     */
    private final Logger log;

    /**
     * Source of the task scheduler and of the cluster status; the scheduler is fetched again on
     * each request rather than kept in a field.
     */
    private final SgTaskSchedulerService taskSchedulerService;

    private final RepositoryService repositoryService;
    private final SecurityService securityService;
    private final PermissionValidationService permissionValidationService;
    private final ApplicationPropertiesService applicationPropertiesService;
    private final ProjectService projectService;
    private final SgAuthorsService authorsService;
    private final SgJsonService jsonService;

    /**
     * Stores the collaborators; apart from fetching the "rest" logger from the factory it does no
     * other work.
     */
    public SgMirrorRestService(ApplicationPropertiesService applicationPropertiesService,
                               RepositoryService repositoryService,
                               ProjectService projectService,
                               SecurityService securityService,
                               PermissionValidationService permissionValidationService,
                               SgTaskSchedulerService taskSchedulerService,
                               SgAuthorsService authorsService,
                               SgJsonService jsonService,
                               SgLoggerFactory loggerFactory) {
        this.repositoryService = repositoryService;
        this.projectService = projectService;
        this.securityService = securityService;
        this.permissionValidationService = permissionValidationService;
        this.applicationPropertiesService = applicationPropertiesService;
        this.log = loggerFactory.getLogger("rest");

        this.taskSchedulerService = taskSchedulerService;
        this.authorsService = authorsService;
        this.jsonService = jsonService;
    }

    /**
     * Schedules a free-form command for one repository. Unlike the UUID and sync endpoints, a
     * missing command is not defaulted to "sync".
     */
    @AnonymousAllowed
    @POST
    @Path("projects/{projectKey}/repos/{repositorySlug}")
    public Response runCommand(@PathParam("projectKey") final String projectKey,
                               @PathParam("repositorySlug") final String repositorySlug,
                               @QueryParam("command") final String command) {
        log.info("REST request received: " + projectKey + "/" + repositorySlug + " : " + command);

        // A null or empty command answers 204 No Content without scheduling anything.
        if (command == null || command.isEmpty()) {
            return Response.noContent().build();
        }

        // The task name is the trimmed command plus "-rest", so a query value of " sync "
        // schedules "sync-rest".
        final String fullCommand = command.trim() + "-rest";

        try {
            // Scheduling runs with REPO_ADMIN granted for the call; the result is 404 for an
            // unknown repository, 500 if the task is not accepted, otherwise 200.
            return securityService.withPermission(Permission.REPO_ADMIN, "REST command").call(new Operation<Response, Exception>() {
                @Override
                public Response perform() throws Exception {
                    return scheduleCommand(projectKey, repositorySlug, fullCommand, null);
                }
            });
        } catch (Throwable t) {
            // Any failure, including one raised from the permission wrapper, is logged at info
            // level and returned as a bare 500.
            log.info(t.getMessage(), t);
            return Response.serverError().build();
        }
    }

    /**
     * Schedules a command on every repository whose mirror matches the given SVN UUID; there is no
     * changed-path information, so only the UUID decides.
     */
    @AnonymousAllowed
    @POST
    @Path("svnUUID/{svnUUID}")
    public Response runCommandForUUID(@PathParam("svnUUID") final String svnUUID,
                                      @QueryParam("command") final String command) {
        // A null or blank command becomes "sync", so a POST with no query parameters still
        // schedules "sync-rest".
        final String effectiveCommand = command == null || "".equals(command.trim())
                ? "sync"
                : command;

        log.info("REST request received: " + svnUUID + " : " + effectiveCommand);
        log.info("command: " + effectiveCommand);

        // An empty UUID gives 204 before any repository is scanned.
        if (svnUUID == null || svnUUID.isEmpty()) {
            return Response.noContent().build();
        }

        final String fullCommand = effectiveCommand.trim() + "-rest";

        try {
            return securityService.withPermission(Permission.REPO_ADMIN, "REST command").call(new Operation<Response, Exception>() {
                @Override
                public Response perform() throws Exception {
                    return scheduleCommand(SgSvnSyncInfo.forUUID(svnUUID), fullCommand);
                }
            });
        } catch (Throwable t) {
            log.info(t.getMessage(), t);
            return Response.serverError().build();
        }
    }

    /**
     * Same as the UUID endpoint, but the UUID, revision and changed paths come from a JSON or XML
     * body unmarshalled into SgSvnSyncInfo.
     */
    @AnonymousAllowed
    @POST
    @Path("sync")
    @Consumes({"application/json", "application/xml"})
    public Response runSync(@QueryParam("command") final String command, final SgSvnSyncInfo syncInfo) {
        // Logging the body calls SgSvnSyncInfo.toString, which parses and caches the changed paths
        // on the first call.
        log.info("REST request received: " + syncInfo);

        final String effectiveCommand = command == null || "".equals(command.trim())
                ? "sync"
                : command;

        log.info("command: " + effectiveCommand);

        final String fullCommand = effectiveCommand.trim() + "-rest";

        try {
            return securityService.withPermission(Permission.REPO_ADMIN, "REST command").call(new Operation<Response, Exception>() {
                @Override
                public Response perform() throws Exception {
                    return scheduleCommand(syncInfo, fullCommand);
                }
            });
        } catch (Throwable t) {
            log.info(t.getMessage(), t);
            return Response.serverError().build();
        }
    }

    /**
     * Configures the mirror of one repository from the request body. The start mode defaults to
     * MIRROR and the call waits for the task unless async=true. Unlike the command endpoints it
     * does not run under withPermission.
     */
    @AnonymousAllowed
    @POST
    @Path("projects/{projectKey}/repos/{repositorySlug}/configure")
    @Consumes({"application/json", "application/xml"})
    public Response runConfigure(@PathParam("projectKey") final String projectKey,
                                 @PathParam("repositorySlug") final String repositorySlug,
                                 @DefaultValue("MIRROR") @QueryParam("start") String startMode,
                                 @DefaultValue("false") @QueryParam("async") boolean async,
                                 final SgConfigureInfo configureInfo) {
        log.info("REST configure request received: " + configureInfo);

        // An unknown project or repository yields 404 before the body is used.
        SgMirrorScope scope = getScope(projectKey, repositorySlug);
        if (scope == null) {
            return Response.status(404).build();
        }

        try {
            // The body is turned into settings with the authors service; an SgException here is
            // reported as a 500 with its message.
            SgSettings settings = configureInfo.toSettings(authorsService);
            // The start query parameter overrides whatever start mode the body may carry.
            settings.set(SgMirrorOption.START_MODE, SgMirrorStartType.fromString(startMode));

            ISgTaskScheduler scheduler = taskSchedulerService.getScheduler();
            // The task receives a snapshot of all mirror options taken from the settings.
            ISgTask task = scheduler.schedule(scope, "configure-rest", settings.snapshot(SgMirrorOption.all()));

            // A null or rejected task means the repository is in a state where configure cannot
            // apply.
            if (task == null || task.getState() == SgTaskState.REJECTED) {
                return Response.serverError().entity(projectKey + "/" + repositorySlug + ": configure task failed to schedule, inapplicable target repository state").build();
            }

            // In async mode the reply only confirms scheduling; the final outcome is not reported.
            if (async) {
                return Response.ok().entity("Git/SVN mirror configure task scheduled for '" + projectKey + "/" + repositorySlug + "' repository").build();
            }

            log.info("REST configure waiting for task completion");

            // Blocks this request thread until the scheduler gives a final task state.
            SgTaskState finalState = task.waitForCompletion(0);

            log.info("REST configure task completed with status: " + finalState);

            // Each non-success final state maps to a 500 with its own message; cancelled and
            // failed include the task status message, and any other state counts as success.
            if (finalState == SgTaskState.CANCELLED || finalState == SgTaskState.AUTO_CANCELLED) {
                return Response.serverError().entity(projectKey + "/" + repositorySlug + ": configure task cancelled: " + task.getStatus().getMessage()).build();
            } else if (finalState == SgTaskState.FAILED) {
                return Response.serverError().entity(projectKey + "/" + repositorySlug + ": configure task failed: " + task.getStatus().getMessage()).build();
            } else if (finalState == SgTaskState.TIMEOUT) {
                return Response.serverError().entity(projectKey + "/" + repositorySlug + ": configure task timed out").build();
            } else if (finalState == SgTaskState.SHUTDOWN) {
                return Response.serverError().entity(projectKey + "/" + repositorySlug + ": configure task cancelled due to the add-on shutdown").build();
            } else if (finalState == SgTaskState.REJECTED) {
                return Response.serverError().entity(projectKey + "/" + repositorySlug + ": configure task failed to schedule, inapplicable target repository state").build();
            }

            return Response.ok().entity("Git/SVN mirror configure task completed for '" + projectKey + "/" + repositorySlug + "' repository").build();
        } catch (SgException e) {
            return Response.serverError().entity(projectKey + "/" + repositorySlug + ": configure task failed: " + e.getMessage()).build();
        }
    }

    /**
     * Reports scheduler state for one repository; 404 if the repository is unknown or no snapshot
     * arrives in time.
     */
    @AnonymousAllowed
    @GET
    @Path("projects/{projectKey}/repos/{repositorySlug}/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response status(@PathParam("projectKey") final String projectKey,
                           @PathParam("repositorySlug") final String repositorySlug) {
        log.info("REST status request received: " + projectKey + "/" + repositorySlug);

        SgMirrorScope scope = getScope(projectKey, repositorySlug);
        if (scope == null) {
            return Response.status(404).build();
        }

        try {
            // May take up to the polling timeout in obtainSnapshot before returning.
            SgTaskSchedulerSnapshot snapshot = obtainSnapshot(scope);
            // A null snapshot means the scheduler published nothing within the wait or the thread
            // was interrupted.
            if (snapshot == null) {
                return Response.status(404).build();
            }

            // The snapshot is rendered to JSON in memory and returned as the response body.
            StringWriter w = new StringWriter();
            jsonService.write(snapshot, scope, w);
            return Response.ok().entity(w.toString()).build();
        } catch (SgException | IOException e) {
            log.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    /**
     * Project-level variant of status: the same flow with a project scope, 404 for an unknown
     * project key.
     */
    @AnonymousAllowed
    @GET
    @Path("projects/{projectKey}/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response status(@PathParam("projectKey") final String projectKey) {
        log.info("REST status request received: " + projectKey);

        SgMirrorScope scope = getScope(projectKey, null);
        if (scope == null) {
            return Response.status(404).build();
        }

        try {
            SgTaskSchedulerSnapshot snapshot = obtainSnapshot(scope);
            if (snapshot == null) {
                return Response.status(404).build();
            }

            StringWriter w = new StringWriter();
            jsonService.write(snapshot, scope, w);
            return Response.ok().entity(w.toString()).build();
        } catch (SgException | IOException e) {
            log.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    /**
     * Global variant of status, using the global scope and no lookup.
     */
    @AnonymousAllowed
    @GET
    @Path("status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response status() {
        log.info("REST status request received");

        SgMirrorScope scope = SgMirrorScope.global();
        if (scope == null) {
            return Response.status(404).build();
        }

        try {
            SgTaskSchedulerSnapshot snapshot = obtainSnapshot(scope);
            if (snapshot == null) {
                return Response.status(404).build();
            }

            StringWriter w = new StringWriter();
            jsonService.write(snapshot, scope, w);
            return Response.ok().entity(w.toString()).build();
        } catch (SgException | IOException e) {
            log.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    /**
     * Borrows the scheduler's snapshot queue for the scope, waits for one snapshot and returns it,
     * or null on timeout or interrupt.
     */
    private SgTaskSchedulerSnapshot obtainSnapshot(SgMirrorScope scope) throws SgException {
        ISgTaskScheduler scheduler = taskSchedulerService.getScheduler();

        SgTaskSchedulerSnapshot snapshot;
        try {
            // Each obtainQueue is paired with the releaseQueue in finally, so the queue is
            // released even on interrupt or timeout.
            BlockingQueue<SgTaskSchedulerSnapshot> queue = scheduler.obtainQueue(scope);
            // waits up to 10 seconds for the scheduler to publish a snapshot
            snapshot = queue.poll(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
            snapshot = null;
        } finally {
            scheduler.releaseQueue(scope);
        }

        return snapshot;
    }

    /**
     * Sets an option at global scope; the caller must hold global ADMIN, checked in setOption.
     */
    @AnonymousAllowed
    @POST
    @Path("config")
    public Response setGlobalOption(@QueryParam("name") final String name,
                                    @QueryParam("value") final String value) {
        return setOption(null, null, name, value);
    }

    /**
     * Sets an option for one project; the caller must hold PROJECT_ADMIN on that project.
     */
    @AnonymousAllowed
    @POST
    @Path("projects/{projectKey}/config")
    public Response setProjectOption(@PathParam("projectKey") final String projectKey,
                                     @QueryParam("name") final String name,
                                     @QueryParam("value") final String value) {
        return setOption(projectKey, null, name, value);
    }

    /**
     * Sets an option for one repository; the caller must hold REPO_ADMIN on that repository.
     */
    @AnonymousAllowed
    @POST
    @Path("projects/{projectKey}/repos/{repositorySlug}/config")
    public Response setRepositoryOption(@PathParam("projectKey") final String projectKey,
                                        @PathParam("repositorySlug") final String repositorySlug,
                                        @QueryParam("name") final String name,
                                        @QueryParam("value") final String value) {
        return setOption(projectKey, repositorySlug, name, value);
    }

    /**
     * Returns the cluster status from the scheduler service as JSON, or 404 if it has none.
     */
    @AnonymousAllowed
    @GET
    @Path("cluster")
    @Produces(MediaType.APPLICATION_JSON)
    public Response clusterStatus() {
        log.info("REST cluster status request received");

        SgMirrorScope scope = SgMirrorScope.global();
        if (scope == null) {
            return Response.status(404).build();
        }

        try {
            // Unlike the status endpoints this needs no scope lookup or queue and does not wait.
            SgClusterStatus clusterStatus = taskSchedulerService.getClusterStatus();
            if (clusterStatus == null) {
                return Response.status(404).build();
            }

            StringWriter w = new StringWriter();
            jsonService.write(clusterStatus, SgMirrorScope.global(), w);
            return Response.ok().entity(w.toString()).build();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    /**
     * Finds the option by config key, converts the string value to the option's type, checks the
     * caller's admin right for the scope and schedules a "setOption-rest" task carrying the option
     * and value.
     */
    private Response setOption(final String projectKey, final String repositorySlug, final String name, final String value) {
        if (repositorySlug != null) {
            log.info("REST request to set repository option received: " + projectKey + "/" + repositorySlug + " : " + name + " = " + value);
        } else if (projectKey != null) {
            log.info("REST request to set project option received: " + projectKey + " : " + name + " = " + value);
        } else {
            log.info("REST request to set global option received: " + name + " = " + value);
        }

        // A missing name is a 500, not a 404.
        if (name == null || name.isEmpty()) {
            return Response.serverError().build();
        }

        // Each option's config key is compared in turn; a name that matches none ends in 404.
        for (final SgSetting<?> setting : SgMirrorOption.all()) {
            final String configKey = setting.getConfigKey();
            if (configKey.equals(name)) {
                // Synthetic options cannot be set here; naming one answers 500.
                if (SgMirrorOption.isSynthetic(setting)) {
                    return Response.serverError().build();
                }

                Object typedValue;

                // Only Integer, Long, Boolean and String options, boxed or primitive, are
                // accepted.
                Class<?> settingType = setting.getType();
                try {
                    if (settingType == Integer.class || settingType == int.class) {
                        typedValue = Integer.parseInt(value);
                    } else if (settingType == Long.class || settingType == long.class) {
                        typedValue = Long.parseLong(value);
                    } else if (settingType == Boolean.class || settingType == boolean.class) {
                        // Boolean.valueOf never fails: "true" in any case gives true and every
                        // other value, including null, gives false.
                        typedValue = Boolean.valueOf(value);
                    } else if (settingType == String.class) {
                        typedValue = value;
                    } else {
                        // An option of another type is skipped and the search continues, so such a
                        // name normally ends in 404.
                        continue;
                    }
                } catch (NumberFormatException e) {
                    // A missing or non-numeric value for a number option, such as "ten", fails
                    // parsing and answers 500.
                    log.info(e.getMessage(), e);
                    return Response.serverError().build();
                }

                try {
                    // The caller must administer the scope itself; the escalation below only lets the task be scheduled.
                    if (repositorySlug != null) {
                        // The repository, project or global check is picked by which of slug and
                        // key are present, matching the scope getScope will resolve.
                        permissionValidationService.validateForRepository(repositoryService.getBySlug(projectKey, repositorySlug), Permission.REPO_ADMIN);
                    } else if (projectKey != null) {
                        permissionValidationService.validateForProject(projectService.getByKey(projectKey), Permission.PROJECT_ADMIN);
                    } else {
                        permissionValidationService.validateForGlobal(Permission.ADMIN);
                    }
                    // After the check passes the task is scheduled under REPO_ADMIN;
                    // scheduleCommand returns 404, 500 or 200 as for other commands.
                    return securityService.withPermission(Permission.REPO_ADMIN, "REST command").call(new Operation<Response, Exception>() {
                        @Override
                        public Response perform() throws Exception {
                            return scheduleCommand(projectKey, repositorySlug, "setOption-rest", new SgSetOptionTaskParameters(setting, typedValue));
                        }
                    });
                } catch (AuthorisationException e) {
                    // A failed permission check answers 401 and nothing is scheduled.
                    return Response.status(Response.Status.UNAUTHORIZED).build();
                } catch (Throwable t) {
                    log.info(t.getMessage(), t);
                    return Response.serverError().build();
                }
            }
        }

        // Reached when no option has the given config key or a matching option has an unsupported
        // type.
        return Response.status(404).build();
    }

    /**
     * Walks every repository page by page and schedules the command on each one whose mirror
     * SgRepositoryFilter accepts for the sync info.
     */
    private Response scheduleCommand(SgSvnSyncInfo syncInfo, String command) {
        Page<Repository> repositories;
        // Pages of 10 repositories starting at offset 0; the loop follows next-page requests until
        // the last page.
        PageRequest page = new PageRequestImpl(0, 10);

        int scheduled = 0;

        do {
            // Repository listing runs under the permission granted by the calling endpoint.
            repositories = repositoryService.findAll(page);

            for (Repository repository : repositories.getValues()) {
                File dir = applicationPropertiesService.getRepositoryDir(repository);
                SgMirrorScope scope = SgMirrorScope.forRepository(repository);

                boolean sync;

                // The filter reads the repository's directory on disk together with the UUID and
                // changed paths.
                try {
                    sync = SgRepositoryFilter.shouldSync(dir, syncInfo, log);
                } catch (Throwable t) {
                    log.info(t.getMessage(), t);
                    log.info("An error occurred while trying to figure out sync-info applicability, not synchronizing repository \"" + dir + "\"");
                    // A failing filter check only skips that repository; the scan goes on.
                    sync = false;
                }

                if (sync) {
                    try {
                        log.info("scheduling '" + command + "' for [" + scope + "]");
                        ISgTask task = taskSchedulerService.getScheduler().schedule(scope, command, null);
                        // Rejected or null tasks are logged and not counted; an SgException is
                        // logged and also not counted.
                        if (task == null || task.getState() == SgTaskState.REJECTED) {
                            log.info("'" + command + "' rejected for [" + scope + "]");
                        } else {
                            log.info("'" + command + "' scheduled for [" + scope + "]");
                            scheduled++;
                        }
                    } catch (SgException e) {
                        log.error(e.getMessage(), e);
                    }
                } else {
                    log.info("[" + scope + "] SVN uuid or modified paths are not synced by this repository");
                }
            }

            // The last page sets page to null, ending the loop.
            page = repositories.getIsLastPage() ? null : repositories.getNextPageRequest();
        } while (page != null);

        // 204 tells the caller that no repository took the command; 200 means at least one task
        // was scheduled.
        if (scheduled == 0) {
            return Response.noContent().build();
        }

        return Response.ok().build();
    }

    /**
     * Picks the narrowest scope the arguments allow and returns null when the named project or
     * repository does not exist.
     */
    private SgMirrorScope getScope(String projectKey, String repositorySlug) {
        SgMirrorScope scope;

        // Both key and slug select a repository; a slug without a project key falls through to the
        // global scope.
        if (projectKey != null && repositorySlug != null) {
            Repository repository = repositoryService.getBySlug(projectKey, repositorySlug);
            if (repository == null) {
                return null;
            }
            scope = SgMirrorScope.forRepository(repository);
        } else if (projectKey != null) {
            Project project = projectService.getByKey(projectKey);
            if (project == null) {
                return null;
            }
            scope = SgMirrorScope.forProject(project);
        } else {
            // Global scope needs no lookup, so this branch never returns null.
            scope = SgMirrorScope.global();
        }
        return scope;
    }

    /**
     * Schedules a command on one scope without waiting: 404 for an unknown scope, 500 for a null,
     * rejected or failed scheduling, otherwise 200.
     */
    private Response scheduleCommand(String projectKey, String repositorySlug, String command, Serializable parameters) {
        SgMirrorScope scope = getScope(projectKey, repositorySlug);
        if (scope == null) {
            return Response.status(404).build();
        }

        try {
            ISgTask task = taskSchedulerService.getScheduler().schedule(scope, command, parameters);
            // Parameters are null for plain commands and SgSetOptionTaskParameters for option
            // changes.
            if (task == null || task.getState() == SgTaskState.REJECTED) {
                return Response.serverError().build();
            }
        } catch (SgException e) {
            return Response.serverError().build();
        }

        return Response.ok().build();
    }

}

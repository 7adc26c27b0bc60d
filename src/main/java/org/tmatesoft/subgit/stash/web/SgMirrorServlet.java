/*
 * Serves the mirror settings pages and their JSON endpoints for a global, project or repository
 * scope, which is taken from the request path. GET either renders the page through the renderer
 * or, when the command is "get", returns one state snapshot. POST dispatches commands: list
 * Subversion tree nodes, test a connection, poll state, upload a file, cancel a task, or schedule
 * any other named task. Each request resolves its scope and checks it against the authorisation
 * options stored in the global settings before any work is done, and command failures are written
 * back as a JSON object with an "error" key. Polling holds a per-scope scheduler queue and JSON
 * session, both released in a finally block; long polling streams diffs and CRLF heartbeats until
 * a data or time limit is reached.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.bitbucket.AuthorisationException;
import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionValidationService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;
import com.google.common.base.Strings;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.json.SgJsonService;
import org.tmatesoft.subgit.stash.mirror.scheduler.ISgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.ISgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskSchedulerService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskSchedulerSnapshot;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.svn.SgSubversionService;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.util.SgAuthorisationOptions;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.subgit.stash.mirror.util.SgLongPollOptions;

public class SgMirrorServlet extends HttpServlet {

    /**
     * 5 * 1024 * 1024 = 5,242,880 characters, as counted by CountingWriter rather than bytes; once
     * a long-poll response has written more than this, isChannelExpired ends the loop.
     */
    private static final long MAX_CHANNEL_DATA = 1024 * 1024 * 5;
    /**
     * 10 KiB, used as both the per-file limit and the whole-request limit in doReceiveFile; a
     * larger upload makes parseRequest throw FileUploadException, which is reported under
     * "errorMessage".
     */
    private static final long UPLOAD_FILE_SIZE_LIMIT = 1024 * 10;
    /**
     * The longest single wait on the queue during a long poll; each wait that times out writes a
     * CRLF heartbeat before waiting again.
     */
    private static final long LONG_POLL_HEARTBEAT_INTERVAL = 5000;

    private final Logger log;

    private final RepositoryService repositoryService;
    private final ProjectService projectService;
    private final PermissionValidationService permissionValidationService;

    private final SgTaskSchedulerService taskSchedulerService;
    private final SgSubversionService subversionService;
    private final SgJsonService jsonService;
    private final SgMirrorService mirrorService;

    private final SgMirrorRenderer mirrorRenderer;

    private final NavBuilder navBuilder;
    private final UserService userService;
    private final AuthenticationContext authenticationContext;

    public SgMirrorServlet(RepositoryService repositoryService,
                           ProjectService projectService,
                           PermissionValidationService permissionValidationService,
                           AuthenticationContext authenticationContext,
                           UserService userService,
                           NavBuilder navBuilder,
                           SgSubversionService subversionService,
                           SgTaskSchedulerService taskSchedulerService,
                           SgJsonService jsonService,
                           SgMirrorService mirrorService,
                           SgLoggerFactory loggerFactory,
                           SgMirrorRenderer mirrorRenderer) {
        this.log = loggerFactory.getLogger("servlet");

        this.navBuilder = navBuilder;
        this.userService = userService;
        this.authenticationContext = authenticationContext;
        this.mirrorRenderer = mirrorRenderer;

        this.repositoryService = repositoryService;
        this.permissionValidationService = permissionValidationService;
        this.taskSchedulerService = taskSchedulerService;

        this.subversionService = subversionService;
        this.jsonService = jsonService;
        this.mirrorService = mirrorService;
        this.projectService = projectService;
    }

    /**
     * A non-null model is passed so that an unauthenticated browser is redirected to login instead
     * of getting 401, and so the model receives "data" and "scope" for rendering; a null scope
     * means the error response has already been sent.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> model = new HashMap<String, Object>();
        SgMirrorScope scope = authoriseAccess(request, response, model);
        if (scope == null) {
            return;
        }

        String command = request.getParameter("command");
        // "get" is a single, non-long poll: it returns the first snapshot that arrives within the
        // poll interval, or an error.
        if ("get".equals(command)) {
            // The status is set before polling so that an error written in the catch block still
            // goes out with 200; clients tell failures apart by the "error" key.
            response.setStatus(HttpServletResponse.SC_OK);
            try {
                doPollMirrorState(scope, request, response, false);
            } catch (final Throwable e) {
                log.info(e.getMessage());
                //write error into response
                try {
                    writeObject(scope, Collections.singletonMap("error", subversionService.getErrorMessage(e)), response.getWriter());
                    //terminate the error with a new line
                    response.getWriter().write("\r\n");
                } catch (final IOException ex) {
                    log.info(ex.getMessage());
                }
            }
        } else {
            // Any other GET renders the page, and the page model also gets the scope's long-poll
            // options.
            model.put("longPollOptions", mirrorService.createSettings(scope).get(SgMirrorOption.LONG_POLL_OPTIONS));
            // Only the path below the scope prefix is passed on; see getScopePath.
            mirrorRenderer.render(scope, model, getScopePath(scope, getPathParts(request)), request, response);
        }
    }

    /**
     * The model is null here, so getRequestScope fills nothing in, and no authentication redirect
     * happens; an unresolved project or repository returns with nothing written.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        //TODO: we need to include general information (scope, etc) into all the messages (errors for now)
        SgMirrorScope scope = getRequestScope(request, null);
        if (scope == null) {
            return;
        }

        String command = request.getParameter("command");

        response.setStatus(HttpServletResponse.SC_OK);
        try {
            // This runs inside the try, so a refusal becomes a JSON error with status 200 rather
            // than 403. A null command is authorised like a page view, then rejected just below.
            authoriseAccess(scope, command);

            if (command == null) {
                throw new SgException("Command name parameter missing");
            }

            if ("get-subversion-tree".equals(command)) {
                doSendSubversionTreeNodes(scope, request, response);
            } else if ("test-connection".equals(command)) {
                doTestConnection(scope, request, response);
            } else if ("poll".equals(command)) {
                doPollMirrorState(scope, request, response, true);
            } else if ("get".equals(command)) {
                doPollMirrorState(scope, request, response, false);
            } else if ("upload-file".equals(command)) {
                doReceiveFile(scope, request, response);
            } else if ("cancel".equals(command)) {
                // The posted snapshot only supplies the task id, and the response's "taskId" holds
                // whatever cancelTask returns.
                final SgTaskSchedulerSnapshot task = readSnapshot(scope, request);
                writeObject(scope, Collections.singletonMap("taskId",
                        taskSchedulerService.getScheduler().cancelTask(scope, task.getTask().getId())), response.getWriter());
            } else {
                // "bootstrap" is scheduled with no data and does not read the body; every other
                // command name is scheduled with the data of the posted snapshot.
                final Serializable initData = "bootstrap".equals(command) ?
                        null :
                        readSnapshot(scope, request).getData();

                final ISgTask task = taskSchedulerService.getScheduler().schedule(scope, command, initData);

                // A scheduler that returns no task and one that returns a REJECTED task are both
                // reported as scheduling failures.
                if (task == null || task.getState() == SgTaskState.REJECTED) {
                    throw new SgException("Failed to schedule task '" + command + "'");
                }

                writeObject(scope, Collections.singletonMap("taskId", task.getId()), response.getWriter());
            }
        } catch (final Throwable e) {
            log.info(e.getMessage());
            //write error into response
            try {
                writeObject(scope, Collections.singletonMap("error", subversionService.getErrorMessage(e)), response.getWriter());
                //terminate the error with a new line
                response.getWriter().write("\r\n");
            } catch (final IOException ex) {
                log.info(ex.getMessage());
            }
        }
    }

    /**
     * Checks in three steps: authentication, then scope resolution, then scope permission.
     * Failures become a login redirect (with next set to the current URL) when a model is given,
     * or 401 otherwise, then 404 for an unknown project or repository, then 403. A null return
     * means the response is already committed and the caller must stop.
     */
    private SgMirrorScope authoriseAccess(HttpServletRequest request, HttpServletResponse response, Map<String, Object> model) throws IOException {
        try {
            permissionValidationService.validateAuthenticated();
        } catch (final AuthorisationException e) {
            if (model != null) {
                final String requestUrl = request.getRequestURL().toString();
                final String url = navBuilder.login().next(requestUrl).buildRelative();
                response.sendRedirect(url);
            } else {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
            return null;
        }

        SgMirrorScope scope = getRequestScope(request, model);
        if (scope == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }

        try {
            authoriseAccess(scope, null);
        } catch (final SgException e) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return null;
        }

        return scope;
    }

    /**
     * Example: path "/projects/PRJ/repos/app/settings" splits to [projects, PRJ, repos, app,
     * settings] and gives the scope of repository "app" in project "PRJ"; "/projects/PRJ" or
     * "/projects/PRJ/other" gives a project scope. The "projects" and "repos" literals match
     * case-insensitively.
     */
    private SgMirrorScope getRequestScope(HttpServletRequest request, Map<String, Object> model) {
        String[] path = getPathParts(request);

        String projectKey = path.length > 1 && "projects".equalsIgnoreCase(path[0]) ?
                path[1] :
                null;
        String repositorySlug = projectKey != null && path.length > 3 && "repos".equalsIgnoreCase(path[2]) ?
                path[3] :
                null;

        Repository repository = null;
        Project project = null;

        final SgMirrorScope scope;
        // A key with a slug is looked up as a repository only; an unknown key or slug yields null,
        // which callers treat as not found.
        if (projectKey != null && repositorySlug != null) {
            repository = repositoryService.getBySlug(projectKey, repositorySlug);
            scope = repository != null ?
                    SgMirrorScope.forRepository(repository) :
                    null;
        } else if (projectKey != null) {
            project = projectService.getByKey(projectKey);
            scope = project != null ?
                    SgMirrorScope.forProject(project) :
                    null;
        } else {
            // Any path that does not begin with "projects/<key>", including an empty one, falls to
            // the global scope, so it is never null here.
            scope = SgMirrorScope.global();
        }

        if (model != null) {
            // For the global scope both lookups stay null, so "data" is null.
            model.put("data", repository != null ? repository : project);
            model.put("scope", scope);
        }

        return scope;
    }

    /**
     * @throws SgException When request is not authorised
     */
    @SneakyThrows
    private void authoriseAccess(SgMirrorScope scope, String command) throws SgException {
        boolean authorised = false;

        SgAuthorisationOptions authorisationOptions = mirrorService.createSettings(SgMirrorScope.global())
                .get(SgMirrorOption.AUTHORISATION_OPTIONS);

        if (scope.isGlobal()) {
            try {
                permissionValidationService.validateForGlobal(Permission.ADMIN);
                authorised = true;
            } catch (final AuthorisationException e) {
                //ignore
            }
        } else {
            if (authorisationOptions.isGroupAuthorisationEnabled()) {
                ApplicationUser currentUser = authenticationContext.getCurrentUser();

                if (command == null || SgAuthorisationOptions.isImportGroupCommand(command)) {
                    authorised = currentUser != null && (
                            userService.isUserInGroup(currentUser, authorisationOptions.getMirrorGroupName()) ||
                                    userService.isUserInGroup(currentUser, authorisationOptions.getImportGroupName())
                    );
                } else {
                    authorised = currentUser != null &&
                            userService.isUserInGroup(currentUser, authorisationOptions.getMirrorGroupName());
                }
            }

            if (!authorised && authorisationOptions.isAdminAuthorisationEnabled()) {
                if (scope.isRepository()) {
                    // The repository is reloaded by id; if it has since been deleted, the admin
                    // check is skipped and access stays denied.
                    Repository repository = repositoryService.getById(scope.getRepositoryId());
                    if (repository != null) {
                        try {
                            permissionValidationService.validateForRepository(repository, Permission.REPO_ADMIN);
                            authorised = true;
                        } catch (final AuthorisationException e) {
                            //ignore
                        }
                    }
                } else if (scope.isProject()) {
                    Project project = projectService.getById(scope.getProjectId());
                    if (project != null) {
                        try {
                            permissionValidationService.validateForProject(project, Permission.PROJECT_ADMIN);
                            authorised = true;
                        } catch (final AuthorisationException e) {
                            //ignore
                        }
                    }
                }
            }
        }

        if (!authorised) {
            throw new SgException("Logged in user is not authorised to perform this operation.");
        }
    }

    @SneakyThrows
    private void doReceiveFile(SgMirrorScope scope, HttpServletRequest request, HttpServletResponse response) {
        if (!ServletFileUpload.isMultipartContent(request)) {
            throw new IOException("Unexpected request; multipart expected");
        }

        final DiskFileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setFileSizeMax(UPLOAD_FILE_SIZE_LIMIT);
        upload.setSizeMax(UPLOAD_FILE_SIZE_LIMIT);

        boolean received = false;
        try {
            List<FileItem> fileItemsList = upload.parseRequest(request);
            if (fileItemsList != null && fileItemsList.size() > 0) {
                final FileItem fileItem = fileItemsList.get(0);
                final byte[] fileContent = fileItem.get();
                if (fileContent != null) {
                    final String fileName = jsonService.getStorage(scope).exchangeForKey(fileContent);
                    writeObject(scope, Collections.singletonMap("fileName", fileName), response.getWriter());
                    received = true;
                }
            }
            if (!received) {
                writeObject(scope, Collections.singletonMap("errorMessage", "No File Received"), response.getWriter());
            }
        } catch (final FileUploadException e) {
            writeObject(scope, Collections.singletonMap("errorMessage", e.getMessage()), response.getWriter());
        }
    }

    /**
     * Tests with the posted settings after readSettings has filled in the scope's defaults, and
     * writes the result as JSON.
     */
    private void doTestConnection(SgMirrorScope scope, HttpServletRequest request, HttpServletResponse response) throws IOException {
        final SgSettingsSnapshot settings = readSettings(scope, request);
        writeObject(scope, subversionService.testConnection(settings), response.getWriter());
    }

    /**
     * Uses the same posted-and-defaulted settings as doTestConnection, returning the loaded nodes
     * as JSON.
     */
    private void doSendSubversionTreeNodes(SgMirrorScope scope, HttpServletRequest request, HttpServletResponse response) throws IOException {
        final SgSettingsSnapshot settings = readSettings(scope, request);
        writeObject(scope, subversionService.loadNodes(settings), response.getWriter());
    }

    @SneakyThrows
    private void doPollMirrorState(SgMirrorScope scope, HttpServletRequest request, HttpServletResponse response, boolean longPoll) {
        SgLongPollOptions longPollOptions = mirrorService.createSettings(scope).get(SgMirrorOption.LONG_POLL_OPTIONS);
        boolean pollChannelEnabled = longPoll && longPollOptions.isEnabled() && !hasConnectionCloseHeader(request);
        long pollInterval = longPollOptions.getInterval() * 1000;
        long expirationMillis = System.currentTimeMillis() + pollInterval;
        long counter = 0;

        ISgTaskScheduler scheduler = taskSchedulerService.getScheduler();
        BlockingQueue<SgTaskSchedulerSnapshot> queue = scheduler.obtainQueue(scope);

        String expiresDate = formatDate(new Date(System.currentTimeMillis() - 1000));
        String modifiedDate = formatDate(new Date());

        response.setContentType("application/json; charset=utf-8");
        response.setHeader("Expires", expiresDate);
        response.setHeader("Last-Modified", modifiedDate);
        response.setHeader("Cache-Control", "no-store"); // http 1.1
        response.addHeader("Cache-Control", "no-cache"); // http 1.1
        response.addHeader("Cache-Control", "private"); // http 1.1
        response.setHeader("Pragma", "no-cache"); // http 1.0

        // The session and the queue obtained above are paired with the releases in finally, so
        // they are freed on every exit, including errors and interruption.
        jsonService.openSession(scope);
        try {
            boolean expired = false;

            JsonElement jsonTree = null;
            do {
                // The floor of 100 ms means even an overdue channel waits briefly once more.
                // Example with 12,000 ms remaining and no snapshots: wait 5,000 and write a
                // heartbeat (7,000 left), wait 5,000 and write a heartbeat (2,000 left), wait
                // 2,000 and write a heartbeat (-3,000), then leave the loop with snapshot null.
                long remaining = Math.max(100, expirationMillis - System.currentTimeMillis());

                SgTaskSchedulerSnapshot snapshot;
                try {
                    if (pollChannelEnabled) {
                        snapshot = null;

                        while (remaining >= 0) {
                            snapshot = queue.poll(Math.min(remaining, LONG_POLL_HEARTBEAT_INTERVAL), TimeUnit.MILLISECONDS);
                            if (snapshot != null) {
                                //got new value or shutdown requested
                                break;
                            } else {
                                //timed out, waiting for new value, writing heartbeat and going on
                                response.getWriter().write("\r\n");
                                response.getWriter().flush();
                            }

                            remaining -= LONG_POLL_HEARTBEAT_INTERVAL;
                        }
                    } else {
                        // A short poll waits once for the whole remaining time, and the do-while
                        // then runs only once because pollChannelEnabled is false.
                        snapshot = queue.poll(remaining, TimeUnit.MILLISECONDS);
                    }

                    if (snapshot != null && snapshot.isShutdown()) {
                        throw new SgException("Add-on has been disabled");
                    }
                    // The snapshot data must be an SgSettingsSnapshot; a MISSING stage ends the
                    // poll with an error for the client.
                    if (snapshot != null && ((SgSettingsSnapshot) snapshot.getData()).get(SgMirrorOption.STAGE) == SgMirrorStage.MISSING) {
                        throw new SgException("This repository no longer exists");
                    }
                } catch (final InterruptedException e) {
                    log.error(e.getMessage(), e);
                    // On interruption nothing more is written, and finally still releases the
                    // session and the queue.
                    return;
                }

                if (snapshot != null) {
                    // close() on CountingWriter does nothing, so the response writer stays open
                    // for later heartbeats and diffs. The tree returned by each writeDiff call,
                    // starting from null, is passed back into the next call.
                    try (CountingWriter writer = new CountingWriter(response.getWriter())) {
                        jsonTree = jsonService.writeDiff(jsonTree, snapshot, scope, writer);
                        writer.flush();
                        counter = counter + writer.getCount();
                    }
                }

                // Ends a long poll once more than MAX_CHANNEL_DATA characters have been written in
                // total or the deadline has passed.
                expired = isChannelExpired(counter, expirationMillis);
            } while (pollChannelEnabled && !expired);

            // A null tree means no snapshot was written during the whole call, for example when a
            // short poll times out.
            if (jsonTree == null) {
                throw new SgException("Failed to retrieve data");
            }
        } finally {
            jsonService.releaseSession(scope);
            scheduler.releaseQueue(scope);
        }
    }

    private SgSettingsSnapshot readSettings(SgMirrorScope scope, HttpServletRequest request) throws IOException {
        // The posted data is cast to SgSettingsSnapshot, and setDefaults is given every option of
        // the scope's current settings.
        SgSettingsSnapshot snapshot = (SgSettingsSnapshot) readSnapshot(scope, request).getData();

        // Enrich with defaults
        snapshot.setDefaults(mirrorService.createSettings(scope).snapshot(SgMirrorOption.all()));

        return snapshot;
    }

    private SgTaskSchedulerSnapshot readSnapshot(SgMirrorScope scope, HttpServletRequest request) throws IOException {
        // Reads the request body as JSON, so a request can supply only one snapshot; the cast
        // assumes the JSON service returns the requested class.
        return (SgTaskSchedulerSnapshot) jsonService.read(request.getReader(), scope, SgTaskSchedulerSnapshot.class);
    }

    private void writeObject(SgMirrorScope scope, Object object, Writer writer) throws IOException {
        jsonService.write(object, scope, writer);
    }

    private static boolean hasConnectionCloseHeader(HttpServletRequest request) {
        // Each Connection header value is trimmed and compared whole, ignoring case; a missing
        // header enumeration counts as no close.
        for (Enumeration<String> connection = request.getHeaders("Connection"); connection != null && connection.hasMoreElements(); ) {
            if ("close".equalsIgnoreCase(connection.nextElement().trim())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isChannelExpired(long counter, long expirationMillis) {
        // Both limits are strict: exactly MAX_CHANNEL_DATA characters, or exactly the deadline,
        // does not yet expire the channel.
        return counter > MAX_CHANNEL_DATA || System.currentTimeMillis() > expirationMillis;
    }

    private static String formatDate(Date date) {
        // The HTTP date format uses a US locale for English day and month names and is fixed to
        // GMT; a new formatter is made per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(date);
    }

    @NotNull
    private static String[] getPathParts(HttpServletRequest request) {
        String path = request.getPathInfo();
        // "/projects/A/" becomes [projects, A], because the leading slash is cut and split drops
        // trailing empty strings; a null, empty or "/" path gives an empty array.
        return !Strings.isNullOrEmpty(path) && !path.equals("/") ?
                path.substring(1).split("/") :
                new String[0];
    }

    @NotNull
    private static String[] getScopePath(SgMirrorScope scope, String[] requestPath) {
        //TODO: ensure that path does not contain any invalid characters
        if (scope.isGlobal() && requestPath.length > 0) {
            return requestPath;
        }
        if (scope.isProject() && requestPath.length > 2) {
            String[] path = new String[requestPath.length - 2];
            System.arraycopy(requestPath, 2, path, 0, path.length);
            return path;
        }
        if (scope.isRepository() && requestPath.length > 4) {
            String[] path = new String[requestPath.length - 4];
            System.arraycopy(requestPath, 4, path, 0, path.length);
            return path;
        }
        return new String[0];
    }

    /**
     * Counts written characters and terminates each non-empty flush with a new line.
     */
    class CountingWriter extends Writer {

        private final Writer delegate;
        private long count;

        CountingWriter(Writer delegate) {
            this.delegate = delegate;
        }

        @Override
        public void write(@NotNull char[] chars, int offset, int length) throws IOException {
            delegate.write(chars, offset, length);
            // count is cumulative for the instance and feeds the channel data limit through
            // getCount.
            count += length;
        }

        @Override
        public void flush() throws IOException {
            // Because count never resets, every flush after the first write adds a CRLF;
            // doPollMirrorState flushes each instance only once.
            if (count > 0) {
                delegate.write("\r\n");
                delegate.flush();
            }
        }

        @Override
        public void close() {
            //do nothing
        }

        long getCount() {
            return count;
        }
    }

}

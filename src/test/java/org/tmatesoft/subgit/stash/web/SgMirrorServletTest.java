/*
 * Runs the mirror servlet through real HTTP requests against a test host that host() sets up with
 * one project, PRJ, and one repository, PRJ/repo. The page tests check status codes and login
 * redirects for each scope and user. The command tests send JSON bodies to the repository scope
 * with a command query parameter, through post or upload, and read the JSON answers.
 * setGlobalOption writes global options directly into stored settings before the requests that
 * depend on them. idle lets a test wait until the repository's first bootstrap has finished,
 * because task commands sent earlier would race with it.
 */
package org.tmatesoft.subgit.stash.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.junit.Test;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.settings.SgSetting;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.util.SgAuthorisationOptions;
import org.tmatesoft.subgit.stash.mirror.util.SgLongPollOptions;
import standin.host.TestHost;

/**
 * The mirror page and the servlet's commands, over HTTP in the stand-in host.
 */
public class SgMirrorServletTest {

    /**
     * Base path of the servlet; every page and command URL in this class is built on it.
     */
    private static final String PAGE = "/plugins/servlet/svnmirror";
    /**
     * Every command helper targets this repository scope, which host() creates, so no test names
     * another repository.
     */
    private static final String REPO = PAGE + "/projects/PRJ/repos/repo";
    private static final String JSON = "application/json";

    /** The page of each scope for an admin, sign-in, unknown key or slug, users without rights. */
    @Test
    public void pageForEachScope() throws Exception {
        try (TestHost host = host()) {
            // Each pair holds the path after PAGE and the text that the page heading must show for
            // that scope.
            String[][] scopes = {{"/", "global"}, {"/projects/PRJ", "project PRJ"}, {"/projects/PRJ/repos/repo", "repository PRJ/repo"}};
            for (String[] scope : scopes) {
                TestHost.Answer page = host.get(PAGE + scope[0], "admin");
                assertEquals(200, page.code);
                assertTrue(page.body.contains("SVN mirror: " + scope[1]));
                // A null user sends no credentials, so the servlet must redirect to the login page
                // and put the URL-encoded original path at the end of the location.
                TestHost.Answer signedOut = host.get(PAGE + scope[0], null);
                assertEquals(302, signedOut.code);
                assertTrue(signedOut.location, signedOut.location.contains("/login?next=") && signedOut.location.endsWith(
                        URLEncoder.encode(PAGE + scope[0], StandardCharsets.UTF_8)));
                // With the default authorisation settings, both non-admin users are refused on
                // every scope.
                assertEquals(403, host.get(PAGE + scope[0], "bob").code);
                assertEquals(403, host.get(PAGE + scope[0], "alice").code);
            }
            // An unknown project key or repository slug answers 404 even for the admin, so
            // existence is checked before the page is drawn.
            assertEquals(404, host.get(PAGE + "/projects/NONE", "admin").code);
            assertEquals(404, host.get(PAGE + "/projects/PRJ/repos/none", "admin").code);
        }
    }

    /**
     * Group authorisation: the import group opens project and repository pages, their state through GET and the
     * import commands only; with admin authorisation off, an admin who is in no group is refused there; the global
     * page stays the admin's.
     */
    @Test
    public void groupAuthorisation() throws Exception {
        try (TestHost host = host()) {
            // The options are stored before any request, so every request below runs under group
            // authorisation.
            setGlobalOption(host, SgMirrorOption.AUTHORISATION_OPTIONS, new SgAuthorisationOptions(null, "svn-importers", true, false));
            assertEquals(200, host.get(REPO, "alice").code);
            assertEquals(200, host.get(PAGE + "/projects/PRJ", "alice").code);
            assertEquals(403, host.get(PAGE + "/", "alice").code);
            assertEquals(403, host.get(REPO, "bob").code);
            assertEquals(403, host.get(REPO, "admin").code);
            assertEquals(200, host.get(PAGE + "/", "admin").code);

            JsonObject state = JsonParser.parseString(host.get(REPO + "?command=get", "alice").body).getAsJsonObject();
            assertEquals("INITIAL", state.getAsJsonObject("data").get("stage").getAsString());
            assertTrue(post(host, "alice", "get", "").get("error").getAsString().contains("not authorised"));
            String svn = TestHost.svnRepository(host.dir, 0);
            assertTrue(post(host, "alice", "test-connection", settings(svn)).has("uuid"));
            // sync is not one of the import commands, so even a group member is refused it.
            assertTrue(post(host, "alice", "sync", "{\"data\":{}}").get("error").getAsString().contains("not authorised"));
            assertTrue(post(host, "bob", "test-connection", settings(svn)).get("error").getAsString().contains("not authorised"));
        }
    }

    /** The test-connection and get-subversion-tree commands against an svnadmin repository, and their errors. */
    @Test
    public void subversionCommands() throws Exception {
        try (TestHost host = host()) {
            // The trailing slash is stripped so that the URL compares equal to the url field of
            // the connection answer.
            String svn = TestHost.svnRepository(host.dir, 2).replaceAll("/$", "");
            JsonObject connection = post(host, "admin", "test-connection", settings(svn));
            assertEquals(3, connection.get("revision").getAsLong());
            assertEquals(svn, connection.get("url").getAsString());

            // The raw body is kept so that the nested tree JSON can be matched as text: trunk must
            // be a directory whose first child is the file trunk/a.txt.
            String tree = host.post(REPO + "?command=get-subversion-tree", "admin", JSON, settings(svn)).body;
            assertTrue(tree, tree.contains("{\"name\":\"trunk\",\"path\":\"trunk\",\"dir\":true,\"children\":[{\"name\":\"a.txt\",\"path\":\"trunk/a.txt\",\"dir\":false}"));

            String missing = post(host, "admin", "get-subversion-tree", settings(svn + "/none")).get("error").getAsString();
            // The error for a missing path must be non-empty and carry neither raw Subversion
            // error codes ("svn: E") nor stack-trace lines (a tab followed by "at ").
            assertTrue(missing, !missing.isEmpty() && !missing.contains("svn: E") && !missing.contains("\tat "));
            // A body without svnUrl gives this exact message rather than an attempt to connect.
            assertEquals("SVN URL is not set", post(host, "admin", "test-connection", "{\"data\":{}}").get("error").getAsString());
        }
    }

    /** The get command answers the scope's state; poll answers it, then its diffs, with heartbeat lines until it expires. */
    @Test
    public void getAndPoll() throws Exception {
        try (TestHost host = host()) {
            // Waits until the startup bootstrap is done, so the get below sees a settled state and
            // no running task.
            TestHost.await(10, "an idle repository", none -> idle(host));
            JsonObject state = post(host, "admin", "get", "");
            assertEquals("INITIAL", state.getAsJsonObject("data").get("stage").getAsString());
            assertEquals(2, state.getAsJsonObject("scope").get("repositoryId").getAsInt());

            setGlobalOption(host, SgMirrorOption.LONG_POLL_OPTIONS, new SgLongPollOptions(3, true));
            // A raw connection is used instead of host.post because the answer is read line by
            // line while another request changes the configuration in between.
            HttpURLConnection poll = (HttpURLConnection) new URL(host.url + REPO + "?command=poll").openConnection();
            poll.setRequestMethod("POST");
            // Basic credentials for admin:admin, built by hand because HttpURLConnection sends
            // none by itself.
            poll.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
            try (BufferedReader in = new BufferedReader(new InputStreamReader(poll.getInputStream(), StandardCharsets.UTF_8))) {
                // The first poll line is the full state, and its data must equal what get
                // answered.
                assertEquals(state.get("data"), JsonParser.parseString(in.readLine()).getAsJsonObject().get("data"));
                // Changing hookTimeout over REST while the poll is open must push a diff line onto
                // the stream.
                assertEquals(200, host.post("/rest/svnmirror/1.0/projects/PRJ/repos/repo/config?name=hookTimeout&value=77", "admin", null, null).code);
                List<String> lines = in.lines().collect(Collectors.toList());
                // A diff line is a JSON object that carries the changed hookTimeout but no stage
                // field, so only changed fields are sent.
                assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.startsWith("{") && !line.contains("\"stage\"") && line.contains("\"hookTimeout\":77")));
                // The last line read before the stream closes must be empty.
                assertEquals("", lines.get(lines.size() - 1));
            }
        }
    }

    /** The upload-file command answers a storage key for at most 10 240 bytes and refuses more. */
    @Test
    public void uploadFile() throws Exception {
        try (TestHost host = host()) {
            // 100 bytes are accepted, and the answered key must not echo the content back.
            String key = upload(host, "x".repeat(100)).get("fileName").getAsString();
            assertTrue(key, !key.isEmpty() && !key.contains("xx"));
            // 10 241 bytes is one byte over the limit, and the error message names the limit of
            // 10240.
            assertTrue(upload(host, "x".repeat(10241)).get("errorMessage").getAsString().contains("10240"));
        }
    }

    /** A task command is scheduled or rejected by the stage, a pending task is cancelled, an unknown command fails. */
    @Test
    public void taskCommands() throws Exception {
        // Port 0 binds any free port. Nothing on it speaks the SVN protocol, so the configure task
        // hangs after connecting and stays the running task.
        try (TestHost host = host(); ServerSocket silent = new ServerSocket(0)) {
            TestHost.await(10, "an idle repository", none -> idle(host));
            // In the INITIAL stage sync cannot be scheduled, and it fails with the same message as
            // an unknown command.
            assertEquals("Failed to schedule task 'sync'", post(host, "admin", "sync", "{\"data\":{}}").get("error").getAsString());
            assertEquals("Failed to schedule task 'bogus'", post(host, "admin", "bogus", "{\"data\":{}}").get("error").getAsString());

            // accept waits at most 60 000 ms for the configure task to connect, so a task that
            // never connects fails the test instead of hanging it.
            silent.setSoTimeout(60_000);
            long configure = post(host, "admin", "configure", settings("svn://127.0.0.1:" + silent.getLocalPort() + "/x")).get("taskId").getAsLong();
            // Once accepted, the connection is held open, so configure stays current and the sync
            // scheduled next has to queue as pending.
            try (Socket hung = silent.accept()) {
                assertEquals(configure, post(host, "admin", "get", "").getAsJsonObject("task").get("id").getAsLong());
                long sync = post(host, "admin", "sync", "{\"data\":{}}").get("taskId").getAsLong();
                assertEquals(sync, post(host, "admin", "get", "").getAsJsonArray("pending").get(0).getAsJsonObject().get("id").getAsLong());
                assertEquals(sync, post(host, "admin", "cancel", "{\"task\":{\"id\":" + sync + "}}").get("taskId").getAsLong());
                assertEquals(0, post(host, "admin", "get", "").getAsJsonArray("pending").size());
            }
        }
    }

    /**
     * Builds the host through its form endpoints; every test in this class relies on project PRJ
     * with repository repo existing.
     */
    private static TestHost host() throws Exception {
        TestHost host = new TestHost();
        host.post("/host/create-project", "admin", "application/x-www-form-urlencoded", "key=PRJ&name=Project");
        host.post("/host/create-repository", "admin", "application/x-www-form-urlencoded", "project=PRJ&slug=repo");
        return host;
    }

    /** Sets a global option in the add-on's stored settings, as no page or REST call can for these types. */
    private static void setGlobalOption(TestHost host, SgSetting<?> option, Object value) {
        // Only the properties service is passed and the other seven arguments are null; this
        // object is used only to reach the global settings store.
        new SgMirrorService(host.services().getApplicationPropertiesService(), null, null, null, null, null, null, null)
                .createSettings(SgMirrorScope.global()).set(option, value);
    }

    /** Whether the repository's state is loaded and no task runs or waits (a bootstrap that starts cancels those). */
    @SneakyThrows
    private static boolean idle(TestHost host) {
        JsonObject state = post(host, "admin", "get", "");
        // A positive completed value means a task has finished, and an empty pending list means
        // nothing more is queued.
        return state.getAsJsonObject("task").get("completed").getAsLong() > 0 && state.getAsJsonArray("pending").size() == 0;
    }

    private static String settings(String svnUrl) {
        // The URL is placed into the JSON unescaped, so callers must pass URLs without quotes or
        // backslashes.
        return "{\"data\":{\"svnUrl\":\"" + svnUrl + "\"}}";
    }

    private static JsonObject post(TestHost host, String user, String command, String body) throws Exception {
        // The answer body must be a JSON object; a non-JSON error page makes parsing fail, and the
        // test with it.
        return JsonParser.parseString(host.post(REPO + "?command=" + command, user, JSON, body).body).getAsJsonObject();
    }

    private static JsonObject upload(TestHost host, String content) throws Exception {
        // One multipart part under the boundary "b", with field "file" and file name "key", CRLF
        // line ends and a closing "--b--".
        String part = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"key\"\r\n\r\n" + content + "\r\n--b--\r\n";
        return JsonParser.parseString(host.post(REPO + "?command=upload-file", "admin", "multipart/form-data; boundary=b", part).body).getAsJsonObject();
    }
}

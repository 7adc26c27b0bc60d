package org.tmatesoft.subgit.stash.mirror.rest;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import lombok.SneakyThrows;

import org.junit.Test;
import standin.host.TestHost;

/**
 * The REST resource over HTTP in the stand-in host.
 */
public class SgMirrorRestServiceTest {

    private static final String REST = "/rest/svnmirror/1.0/";

    /**
     * The status of each scope; options set through config for each scope read back through status, each
     * scope over its parent's;
     * unknown, computed and mistyped options, unknown scopes and callers that do not administer the scope are refused.
     */
    @Test
    public void configAndStatus() throws Exception {
        try (TestHost host = host()) {
            // each scope's state is loaded (its bootstrap started, which would cancel tasks queued before it)
            for (String scope : new String[] {"", "projects/PRJ/", "projects/PRJ/repos/repo/"}) {
                assertEquals("\"INITIAL\"", option(host, scope, "stage"));
            }
            assertEquals(200, post(host, "config?name=hookTimeout&value=60", "admin"));
            TestHost.await(10, "global option", none -> option(host, "", "hookTimeout").equals("60"));
            assertEquals(200, post(host, "projects/PRJ/config?name=svnFetchInterval&value=30", "admin"));
            TestHost.await(10, "project option", none -> option(host, "projects/PRJ/", "svnFetchInterval").equals("30"));
            assertEquals(200, post(host, "projects/PRJ/repos/repo/config?name=hookTimeout&value=99", "admin"));
            TestHost.await(10, "repository option", none -> option(host, "projects/PRJ/repos/repo/", "hookTimeout").equals("99"));
            assertEquals("30", option(host, "projects/PRJ/repos/repo/", "svnFetchInterval"));
            assertEquals("60", option(host, "projects/PRJ/", "hookTimeout"));
            assertEquals("30", option(host, "projects/PRJ/", "svnFetchInterval"));
            assertEquals("null", option(host, "", "svnFetchInterval"));

            assertEquals(404, post(host, "config?name=noSuchOption&value=1", "admin"));
            assertEquals(500, post(host, "config?name=stage&value=INSTALLED", "admin"));
            assertEquals(500, post(host, "config?name=hookTimeout&value=soon", "admin"));
            assertEquals(404, post(host, "projects/NONE/config?name=hookTimeout&value=1", "admin"));
            assertEquals(401, post(host, "config?name=hookTimeout&value=1", null));
            assertEquals(401, post(host, "projects/PRJ/repos/repo/config?name=hookTimeout&value=1", "bob"));
            assertEquals("99", option(host, "projects/PRJ/repos/repo/", "hookTimeout"));
            assertEquals(404, host.get(REST + "projects/NONE/status", null).code);
            assertEquals(404, host.get(REST + "projects/PRJ/repos/none/status", null).code);
        }
    }

    /** The cluster status and the commands for a repository and for an SVN uuid. */
    @Test
    public void clusterAndCommands() throws Exception {
        try (TestHost host = host()) {
            // the stage decides what may run once the repository's state is loaded and no task runs or waits
            TestHost.await(10, "an idle repository", none -> {
                JsonObject state = status(host, "projects/PRJ/repos/repo/");
                return state.getAsJsonObject("task").get("completed").getAsLong() > 0 && state.getAsJsonArray("pending").size() == 0;
            });
            JsonObject cluster = JsonParser.parseString(host.get(REST + "cluster", null).body).getAsJsonObject();
            assertEquals("node-1", cluster.get("masterNodeId").getAsString());
            assertEquals("node-1", cluster.get("nodeId").getAsString());

            assertEquals(500, post(host, "projects/PRJ/repos/repo?command=sync"));
            assertEquals(200, post(host, "projects/PRJ/repos/repo?command=bootstrap"));
            assertEquals(204, post(host, "projects/PRJ/repos/repo"));
            assertEquals(404, post(host, "projects/PRJ/repos/none?command=sync"));
            assertEquals(204, post(host, "svnUUID/8b9d5d4e-0000-0000-0000-000000000000?command=sync"));
        }
    }

    private static TestHost host() throws Exception {
        TestHost host = new TestHost();
        host.post("/host/create-project", "admin", "application/x-www-form-urlencoded", "key=PRJ&name=Project");
        host.post("/host/create-repository", "admin", "application/x-www-form-urlencoded", "project=PRJ&slug=repo");
        return host;
    }

    private static int post(TestHost host, String path) throws Exception {
        return post(host, path, null);
    }

    private static int post(TestHost host, String path, String user) throws Exception {
        return host.post(REST + path, user, null, null).code;
    }

    /** An option in the data of a scope's status ("" for global, "projects/K/" or "projects/K/repos/S/") as JSON. */
    private static String option(TestHost host, String scope, String name) {
        return String.valueOf(status(host, scope).getAsJsonObject("data").get(name));
    }

    @SneakyThrows
    private static JsonObject status(TestHost host, String scope) {
        TestHost.Answer status = host.get(REST + scope + "status", null);
        assertEquals(status.body, 200, status.code);
        return JsonParser.parseString(status.body).getAsJsonObject();
    }
}

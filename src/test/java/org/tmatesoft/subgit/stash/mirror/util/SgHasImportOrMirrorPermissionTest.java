/*
 * Checks the host's condition endpoint, which answers "true" or "false" for a repository context,
 * a project context and no context. With no authorisation options stored, only admin sees the
 * item, and in all three contexts. After global options naming two groups with the flags true and
 * false are stored, alice sees it for the repository and the project, bob nowhere, and admin only
 * without a context.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import standin.host.TestHost;

/**
 * The web condition through the host's condition check, for a repository, a project and no context.
 */
public class SgHasImportOrMirrorPermissionTest {

    /**
     * The order matches the shown flags passed to assertShown: repository, project, no context.
     */
    private static final String[] CONTEXTS = {"?project=PRJ&slug=repo", "?project=PRJ", ""};

    @Test
    public void shownToUsersWithRights() throws Exception {
        try (TestHost host = new TestHost()) {
            host.post("/host/create-project", "admin", "application/x-www-form-urlencoded", "key=PRJ&name=Project");
            host.post("/host/create-repository", "admin", "application/x-www-form-urlencoded", "project=PRJ&slug=repo");
            assertShown(host, "admin", true, true, true);
            assertShown(host, "alice", false, false, false);
            assertShown(host, "bob", false, false, false);
            // A null user makes the request without a login.
            assertShown(host, null, false, false, false);

            // The options are written through a new service on the host's own properties service,
            // and the condition picks them up on the next request.
            new SgMirrorService(host.services().getApplicationPropertiesService(), null, null, null, null, null, null, null)
                    .createSettings(SgMirrorScope.global())
                    .set(SgMirrorOption.AUTHORISATION_OPTIONS, new SgAuthorisationOptions("svn-mirrors", "svn-importers", true, false));
            assertShown(host, "alice", true, true, false);
            assertShown(host, "bob", false, false, false);
            assertShown(host, "admin", false, false, true);
        }
    }

    /**
     * shown[i] is paired with CONTEXTS[i], so callers must pass exactly three flags; fewer throw
     * ArrayIndexOutOfBoundsException.
     */
    private static void assertShown(TestHost host, String user, boolean... shown) throws Exception {
        for (int i = 0; i < CONTEXTS.length; i++) {
            TestHost.Answer answer = host.get("/host/condition" + CONTEXTS[i], user);
            // Each message names the user and context, so a failure shows which pair was wrong.
            assertEquals(user + CONTEXTS[i], 200, answer.code);
            assertEquals(user + CONTEXTS[i], String.valueOf(shown[i]), answer.body.trim());
        }
    }
}

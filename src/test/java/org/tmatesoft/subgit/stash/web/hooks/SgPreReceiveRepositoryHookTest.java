/*
 * Drives git pushes and host actions end to end. Each test builds a test host, mirrors an svnadmin
 * repository into project K, slug s, through SgMirrorTasksTest.mirror, and works in the clone it
 * returns. push runs git through sh and reports "accepted" or "rejected" depending on whether
 * TestHost.run threw. gitCommit writes and commits a file named after itself, and action posts a
 * form to the host's /host endpoints. svnLog shows what reached Subversion. The second test moves
 * and then deletes the repository, so its steps depend on their order.
 */
package org.tmatesoft.subgit.stash.web.hooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorTasksTest.FORM;
import static org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorTasksTest.gitUrl;
import static org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorTasksTest.log;
import static org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorTasksTest.mirror;
import static org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorTasksTest.status;
import static org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorTasksTest.svnCommit;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import standin.host.TestHost;

/**
 * The pre-receive hook on git pushes and the event listeners on the host's actions, with mirrors of svnadmin
 * repositories on the stand-in host.
 */
public class SgPreReceiveRepositoryHookTest {
    /** A branch "zweig-" + u-umlaut, spelled for the shell, so the JVM's locale does not matter. */
    private static final String NON_ASCII = "HEAD:refs/heads/zweig-$(printf '\\303\\274')";

    /** A push reaches SVN with its output; out of date, non-ASCII and unmirrored refs are rejected; a plain repository takes all. */
    @Test
    public void pushReachesSubversionUnlessOutOfDateOrNotMirrorable() throws Exception {
        try (TestHost host = new TestHost()) {
            String svn = TestHost.svnRepository(host.dir, 1);
            // The returned clone has origin pointing at the mirrored repository K/s.
            File clone = mirror(host, "K", "s", svn);
            gitCommit(clone, "f.txt");
            String pushed = push(clone, "origin", "HEAD:master");
            assertTrue(pushed, pushed.startsWith("accepted") && pushed.contains("Sending pushed changes to Subversion..."));
            assertTrue(svnLog(svn).contains("add f.txt"));

            // A commit made straight to SVN puts SVN ahead of the clone, so the next push is out
            // of date.
            svnCommit(svn, "g.txt");
            gitCommit(clone, "h.txt");
            String outOfDate = push(clone, "origin", "HEAD:master");
            assertTrue(outOfDate, outOfDate.startsWith("rejected") && outOfDate.contains("out of date"));
            String nonAscii = push(clone, "origin", NON_ASCII);
            assertTrue(nonAscii, nonAscii.startsWith("rejected") && nonAscii.contains("non-ASCII characters"));
            String notes = push(clone, "origin", "HEAD:refs/notes/x");
            assertTrue(notes, notes.startsWith("rejected") && notes.contains("not mirrored to Subversion: refs/notes/x"));
            // None of the rejected pushes reached SVN.
            assertFalse(svnLog(svn).contains("add h.txt"));

            // a repository without a mirror takes the same pushes as they are
            host.post("/host/create-repository", "admin", FORM, "project=K&slug=plain");
            String plain = gitUrl(host, "K/plain");
            assertTrue(push(clone, plain, "HEAD:master").startsWith("accepted"));
            assertTrue(push(clone, plain, NON_ASCII).startsWith("accepted"));
            // rev-parse output ends in a newline, so the hash from ls-remote, split at the tab,
            // gets one appended before the two are compared.
            assertEquals(TestHost.run(clone, "git", "rev-parse", "HEAD"), TestHost.run(clone, "git", "ls-remote", plain, "master").split("\t")[0] + "\n");
            assertFalse(svnLog(svn).contains("add h.txt"));
        }
    }

    /** Ref events and merges run push (a failing one cancels the merge), a move keeps the mirror, a failing uninstall keeps the repository. */
    @Test
    public void hostEventsRunPushUninstallAndMoveTasks() throws Exception {
        try (TestHost host = new TestHost()) {
            String svn = TestHost.svnRepository(host.dir, 1);
            File clone = mirror(host, "K", "s", svn);
            // each ref event runs a push task, which also fetches what SVN got meanwhile
            for (String event : new String[] {"create-branch", "create-tag", "change-tag", "delete-tag"}) {
                // A fresh SVN commit before each event gives that event a marker: log(clone) must
                // start with it, which shows the event's push task ran.
                svnCommit(svn, event + ".txt");
                // The tag events work on v1 and the branch event on feature.
                assertEquals(200, action(host, event, "project=K&slug=s&name=" + (event.endsWith("tag") ? "v1" : "feature")).code);
                assertTrue(event, log(clone).startsWith("add " + event + ".txt"));
            }

            // Checks out the feature branch that the create-branch event made.
            TestHost.run(clone, "git", "checkout", "-q", "-b", "feature", "origin/feature");
            gitCommit(clone, "m.txt");
            assertTrue(push(clone, "origin", "feature").startsWith("accepted"));
            assertEquals(200, action(host, "merge", "project=K&slug=s&from=feature&to=master").code);
            assertTrue(svnLog(svn).contains("Merge pull request from feature into master"));
            // svn cat answers the file's content, which gitCommit set to its name plus a newline.
            assertEquals("m.txt\n", TestHost.run(host.dir, "svn", "cat", svn + "trunk/m.txt"));

            // a merge that SVN is ahead of is cancelled
            gitCommit(clone, "n.txt");
            assertTrue(push(clone, "origin", "feature").startsWith("accepted"));
            // An SVN commit made after the push makes SVN ahead of the merge target, so the merge
            // is refused with 409.
            svnCommit(svn, "late.txt");
            TestHost.Answer merge = action(host, "merge", "project=K&slug=s&from=feature&to=master");
            assertEquals(409, merge.code);
            assertTrue(merge.body, merge.body.contains("Cannot merge into master due to new changes"));
            // Even though the merge was cancelled, its push task fetched late.txt into git.
            assertTrue(log(clone).startsWith("add late.txt"));

            svnCommit(svn, "delete-branch.txt");
            assertEquals(200, action(host, "delete-branch", "project=K&slug=s&name=feature").code);
            assertTrue(log(clone).startsWith("add delete-branch.txt"));

            action(host, "create-project", "key=L");
            // The move answers the repository's new path.
            assertEquals("L/s", action(host, "move", "project=K&slug=s&to=L").body.trim());
            TestHost.run(clone, "git", "remote", "set-url", "origin", gitUrl(host, "L/s"));
            // The clone is still on feature, so master is reset to origin's master before the next
            // commit.
            TestHost.run(clone, "git", "checkout", "-q", "-B", "master", "origin/master");
            gitCommit(clone, "moved.txt");
            assertTrue(push(clone, "origin", "HEAD:master").startsWith("accepted"));
            assertTrue(svnLog(svn).contains("add moved.txt"));
            // After the move, the status still reports the INSTALLED stage.
            assertTrue(status(host, "L/s").contains("\"stage\":\"INSTALLED\""));

            // a failing uninstall keeps the repository
            int id = host.services().getRepositoryService().getBySlug("L", "s").getId();
            // A directory at the settings .tmp path of this repository id makes uninstall fail,
            // and that failure must block the delete.
            File blocked = new File(host.services().getApplicationPropertiesService().getDataDir(), "svnmirror/settings/repository-" + id + ".tmp");
            assertTrue(blocked.mkdirs());
            TestHost.Answer kept = action(host, "delete-repository", "project=L&slug=s");
            assertEquals(409, kept.code);
            assertTrue(kept.body, kept.body.contains("Failed to uninstall SVN Mirror, uninstall failed"));
            // ls-remote succeeding shows that the repository was kept; TestHost.run would throw
            // otherwise.
            TestHost.run(clone, "git", "ls-remote", "origin");
            Files.delete(blocked.toPath());
            assertEquals(200, action(host, "delete-repository", "project=L&slug=s").code);
            assertTrue(push(clone, "origin", "HEAD:master").startsWith("rejected"));
        }
    }

    private static TestHost.Answer action(TestHost host, String action, String parameters) throws Exception {
        // Every action is posted as the admin with a form-encoded body.
        return host.post("/host/" + action, "admin", FORM, parameters);
    }

    private static void gitCommit(File clone, String name) throws Exception {
        Files.writeString(new File(clone, name).toPath(), name + "\n");
        TestHost.run(clone, "git", "add", name);
        // The identity is passed per command with -c, so the commit needs no git configuration.
        TestHost.run(clone, "git", "-c", "user.name=Dev", "-c", "user.email=dev@example.com", "commit", "-q", "-m", "add " + name);
    }

    /** "accepted" or "rejected", then git's output. */
    private static String push(File clone, String remote, String refspec) throws Exception {
        try {
            // The remote sits in single quotes and the refspec in double quotes, so only the
            // refspec is expanded; a failed push surfaces as an AssertionError whose message
            // carries git's output.
            return "accepted\n" + TestHost.run(clone, "sh", "-c", "git push '" + remote + "' \"" + refspec + "\"");
        } catch (AssertionError e) {
            return "rejected\n" + e.getMessage();
        }
    }

    private static String svnLog(String svn) throws Exception {
        // Runs from the temporary directory because svn log needs only the URL, not a working
        // copy.
        return TestHost.run(new File(System.getProperty("java.io.tmpdir")), "svn", "log", svn);
    }
}

/*
 * Drives a mirror through the add-on's REST resource on a TestHost, using the real svn, svnlook
 * and git tools: configure, syncs, stop, import, rebuild, start and reset, plus a rebuild
 * cancelled by a newer command. The public static helpers build REST paths, poll the status JSON
 * by substring or regex through TestHost.await, commit to SVN through a working copy, and read the
 * mirrored history through a Git clone. mirror has to run first, because it creates the project,
 * the repository and the clone that the later helpers use.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.junit.Test;

import standin.host.TestHost;

/**
 * The mirror's tasks as REST runs them on the stand-in host; its static helpers serve the hook tests too.
 */
public class SgMirrorTasksTest {
    /**
     * Every REST helper in this class prefixes its path with this base.
     */
    public static final String REST = "/rest/svnmirror/1.0/";

    /** Jobs 6 and 7: configure → start → verify, sync by command and by sync info, stop, start-import, rebuild, reset. */
    @Test
    public void mirrorLifecycleThroughRest() throws Exception {
        try (TestHost host = new TestHost()) {
            String svn = TestHost.svnRepository(host.dir, 2);
            File clone = mirror(host, "K", "s", svn);
            // The regex cuts the last "|author" part, so the root "layout" commit is matched by
            // subject only. author0 takes the mapped name from mirror's authors, and author1 gets
            // defaultDomain as its email domain.
            assertEquals("add b.txt|author1 <author1@example.com>\nadd a.txt|Ann Zero <ann@example.com>\nlayout",
                    log(clone).replaceFirst("\\|[^|]*$", ""));
            // The substring depends on the exact field order and spacing of the status JSON.
            assertTrue(status(host, "K/s").contains("\"verifiedRevision\":3,\"verifyCompleted\":true"));

            // Each svnCommit adds one revision: c.txt becomes revision 4 after the verified 3, and
            // d.txt becomes revision 5.
            svnCommit(svn, "c.txt");
            assertEquals(200, command(host, "K/s", "sync"));
            awaitLog(clone, "add c.txt");

            // a sync request of the SVN post-commit hook reaches the mirror of its UUID whose trunk it changed
            svnCommit(svn, "d.txt");
            String uuid = TestHost.run(host.dir, "svnlook", "uuid", path(svn)).trim();
            // Only the request with the mirror's UUID, the new revision 5 and a trunk path gets
            // 200. An unknown UUID, a change under branches only, and the already mirrored
            // revision 4 all get 204.
            assertEquals(204, sync(host, "0-other-uuid", 5, "A   trunk/d.txt"));
            assertEquals(204, sync(host, uuid, 5, "A   branches/x/"));
            assertEquals(204, sync(host, uuid, 4, "A   trunk/d.txt"));
            assertEquals(200, sync(host, uuid, 5, "A   trunk/d.txt"));
            awaitLog(clone, "add d.txt");
            // The sync by UUID is answered 200, and the stage must settle back to INSTALLED with
            // nothing pending.
            assertEquals(200, host.post(REST + "svnUUID/" + uuid, "admin", null, null).code);
            awaitStage(host, "K/s", "INSTALLED");

            assertEquals(200, command(host, "K/s", "stop"));
            awaitStage(host, "K/s", "PAUSED");

            svnCommit(svn, "e.txt");
            // start-import after stop fetches the new e.txt revision while the mirror stays
            // PAUSED.
            assertEquals(200, command(host, "K/s", "start-import"));
            awaitLog(clone, "add e.txt");
            awaitStage(host, "K/s", "PAUSED");

            // origin/master is recorded before the rebuild so that the rebuilt history must give
            // exactly the same commit id.
            String master = TestHost.run(clone, "git", "rev-parse", "origin/master");
            assertEquals(200, command(host, "K/s", "rebuild"));
            TestHost.await(60, "verify after rebuild", v -> status(host, "K/s").contains("\"verifiedRevision\":6,\"verifyCompleted\":true"));
            awaitStage(host, "K/s", "PAUSED");
            assertEquals(master, TestHost.run(clone, "git", "rev-parse", "origin/master"));

            assertEquals(200, command(host, "K/s", "start"));
            awaitStage(host, "K/s", "INSTALLED");
            assertEquals(200, command(host, "K/s", "reset"));
            awaitStage(host, "K/s", "INITIAL");
        }
    }

    /** A rebuild that a newer command cancels leaves master and the revision map in step for the next sync. */
    @Test
    public void cancelledRebuildKeepsMasterInStep() throws Exception {
        try (TestHost host = new TestHost()) {
            String svn = TestHost.svnRepository(host.dir, 20);
            mirror(host, "K", "s", svn);
            // repositoryPath is cut out of the status JSON; (?s) lets .* span newlines in the
            // body.
            File path = new File(status(host, "K/s").replaceFirst("(?s).*\"repositoryPath\":\"([^\"]*)\".*", "$1"));
            // JGit opens the hosted repository on disk, so master can be watched directly rather
            // than through a clone.
            try (Repository repository = new FileRepositoryBuilder().setGitDir(path).build()) {
                ObjectId master = repository.exactRef(Constants.R_HEADS + "master").getObjectId();
                assertEquals(200, command(host, "K/s", "rebuild"));
                long end = System.currentTimeMillis() + 60_000;
                // Polls every 5 ms until master is gone or has moved, which shows that the rebuild
                // is rewriting it; the loop fails after 60 000 ms.
                for (Ref ref; (ref = repository.exactRef(Constants.R_HEADS + "master")) != null && ref.getObjectId().equals(master); ) {
                    assertTrue("rebuild moving master", System.currentTimeMillis() < end);
                    Thread.sleep(5);
                }
            }
            // This sync is the newer command that arrives while the rebuild runs.
            assertEquals(200, command(host, "K/s", "sync"));
            awaitStage(host, "K/s", "INSTALLED");
            // A second sync checks that a later sync still works from master and the revision map
            // as the cancelled rebuild left them.
            assertEquals(200, command(host, "K/s", "sync"));
            awaitStage(host, "K/s", "INSTALLED");
            // The commit count and a file list equal to svn ls of trunk show that master holds the
            // whole history after the cancellation.
            assertEquals("21", TestHost.run(path, "git", "rev-list", "--count", "master").trim());
            assertEquals(TestHost.run(host.dir, "svn", "ls", "-R", svn + "/trunk"),
                    TestHost.run(path, "git", "ls-tree", "-r", "--name-only", "master"));
        }
    }

    /** Creates project and repository, mirrors the SVN repository with fetches on demand only; returns a clone. */
    public static File mirror(TestHost host, String key, String slug, String svn) throws Exception {
        host.post("/host/create-project", "admin", FORM, "key=" + key);
        assertEquals(200, host.post("/host/create-repository", "admin", FORM, "project=" + key + "&slug=" + slug).code);
        // async=false makes configure answer only after it has run. svnFetchInterval 0 leaves
        // fetching to explicit requests, authors maps author0, and defaultDomain covers the other
        // authors.
        TestHost.Answer configured = host.post(REST + "projects/" + key + "/repos/" + slug + "/configure?start=MIRROR&async=false",
                "admin", "application/json", "{\"url\":\"" + svn + "\",\"credentials\":{\"type\":\"SIMPLE\",\"username\":\"u\",\"password\":\"p\"},"
                        + "\"defaultDomain\":\"example.com\",\"authors\":{\"author0\":[\"Ann Zero\",\"ann@example.com\"]},"
                        + "\"config\":{\"svnFetchInterval\":0}}");
        // The response body is the failure message, so a refused configure shows the server's
        // reason.
        assertEquals(configured.body, 200, configured.code);
        awaitStage(host, key + "/" + slug, "INSTALLED");
        // The clone is named key-slug under the host directory, so each key and slug pair must be
        // new within one host.
        File clone = new File(host.dir, key + "-" + slug);
        TestHost.run(host.dir, "git", "clone", "-q", gitUrl(host, key + "/" + slug), clone.getPath());
        return clone;
    }

    public static final String FORM = "application/x-www-form-urlencoded";

    public static String gitUrl(TestHost host, String repository) {
        // Puts admin:admin credentials into the host URL so that git clone needs no prompt.
        return host.url.replace("http://", "http://admin:admin@") + "/scm/" + repository + ".git";
    }

    @SneakyThrows
    public static String status(TestHost host, String repository) {
        // Turns "K/s" into "K/repos/s" to fit the REST path layout.
        return host.get(REST + "projects/" + repository.replace("/", "/repos/") + "/status", "admin").body;
    }

    /** Waits until the repository is in the stage with no task queued or running. */
    public static void awaitStage(TestHost host, String repository, String stage) throws InterruptedException {
        TestHost.await(60, repository + " " + stage, v -> {
            String status = status(host, repository);
            // All three checks must hold: the stage, an empty pending list, and no task in
            // CREATED, PENDING, RUNNING or CANCELLING, so a task queued just after the stage
            // changes still keeps the wait going.
            return status.contains("\"stage\":\"" + stage + "\"") && status.contains("\"pending\":[]")
                    && !status.matches("(?s).*\"state\":\"(CREATED|PENDING|RUNNING|CANCELLING)\".*");
        });
    }

    @SneakyThrows
    public static int command(TestHost host, String repository, String command) {
        // The command travels as a query parameter with no body; only the status code is returned.
        return host.post(REST + "projects/" + repository.replace("/", "/repos/") + "?command=" + command, "admin", null, null).code;
    }

    @SneakyThrows
    private static int sync(TestHost host, String uuid, long revision, String changedPaths) {
        // changedPaths gets a JSON-escaped trailing newline, so the server receives the line
        // ending in a newline.
        return host.post(REST + "sync", "admin", "application/json",
                "{\"uuid\":\"" + uuid + "\",\"revision\":" + revision + ",\"changedPaths\":\"" + changedPaths + "\\n\"}").code;
    }

    /** The master of the clone's remote, newest first: "subject|author &lt;email&gt;" lines. */
    @SneakyThrows
    public static String log(File clone) {
        // Fetching first makes origin/master show the mirror's latest push before the log is read.
        TestHost.run(clone, "git", "fetch", "-q", "origin");
        return TestHost.run(clone, "git", "log", "--format=%s|%an <%ae>", "origin/master").trim();
    }

    public static void awaitLog(File clone, String subject) throws InterruptedException {
        TestHost.await(60, subject, v -> log(clone).contains(subject));
    }

    @SneakyThrows
    public static String path(String svn) {
        // The SVN URL must be a file URI; any other scheme throws, and SneakyThrows rethrows that
        // without a checked declaration.
        return new File(new URI(svn)).getPath();
    }

    /** Commits a new file to the trunk through the working copy that TestHost.svnRepository left. */
    public static void svnCommit(String svn, String name) throws Exception {
        // The working copy is expected next to the repository, at its path plus "-wc".
        File wc = new File(path(svn) + "-wc");
        // Updating first brings the working copy to the newest revision, which may include commits
        // made by earlier calls.
        TestHost.run(wc, "svn", "update", "-q");
        Files.writeString(new File(wc, name).toPath(), name + "\n");
        TestHost.run(wc, "svn", "add", "-q", name);
        TestHost.run(wc, "svn", "commit", "-q", "-m", "add " + name);
    }
}

/*
 * Builds a second cluster node, "node-2", beside the host's own node and wires its mirror service
 * and task scheduler by hand. It checks that node-2 gets a proxy scheduler and that scheduling,
 * snapshots, rejection, cancelling and console output all go through the master on "node-1". The
 * host's status request runs before node-2 exists, and every later assertion expects node-1 as
 * master. The finally block shuts down the scheduler, the node and the executor in that order.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.tmatesoft.subgit.stash.mirror.SgAuthorsService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.proxy.SgProxyTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.svn.SgSubversionService;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorTaskFactory;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorTasksTest;
import org.tmatesoft.subgit.stash.mirror.tasks.SgPushTaskParameters;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.subgit.stash.web.SgLicenseManager;
import org.tmatesoft.translator.k.s;
import org.tmatesoft.translator.util.p;
import standin.host.HostServices;
import standin.host.TestHost;

import static org.junit.Assert.*;

public class SgTaskSchedulerServiceTest {

    /**
     * The timeout bounds the whole cross-node exchange, including the waits for the master's
     * answers, at two minutes.
     */
    @Test(timeout = 120_000)
    public void secondNodeRelaysTasksToTheMaster() throws Exception {
        try (TestHost host = new TestHost()) {
            host.services().createProject("PRJ", "Project");
            Repository repository = host.services().createRepository("PRJ", "repo");
            assertEquals(200, host.get("/rest/svnmirror/1.0/status", "admin").code);

            // node-2 works on the host's services under its own node id, so both nodes see the
            // same projects, repositories and active objects.
            HostServices node = new HostServices(host.services(), "node-2");
            ApplicationPropertiesService properties = node.getApplicationPropertiesService();
            SgLoggerFactory loggerFactory = new SgLoggerFactory(properties);
            SgMirrorService mirrorService = new SgMirrorService(properties, node.getRepositoryService(), node.getProjectService(),
                    node.getEventPublisher(), new SgAuthorsService(properties, node.getUserService()), new SgSubversionService(),
                    new SgLicenseManager(properties), loggerFactory);
            // The executor is owned by the test, handed to the scheduler, and shut down last.
            ExecutorService executor = Executors.newCachedThreadPool();
            SgTaskSchedulerService service = new SgTaskSchedulerService(loggerFactory,
                    new SgMirrorTaskFactory(mirrorService, node.getSecurityService(), loggerFactory),
                    node.getClusterService(), node.getTopicService(), node.getLockService(), node.getActiveObjects(), executor);
            try {
                ISgTaskScheduler scheduler = service.getScheduler();
                // Because node-1 already holds the master role, node-2's scheduler is a proxy, and
                // the master records list node-1 alone.
                assertTrue(scheduler instanceof SgProxyTaskScheduler);
                assertFalse(service.isMasterScheduler());
                assertEquals("node-1", service.getClusterStatus().getMasterNodeId());
                assertEquals(List.of("node-1"), Arrays.stream(node.getActiveObjects().find(SgMasterRecord.class)).map(SgMasterRecord::getNode).toList());

                SgMirrorScope scope = SgMirrorScope.forRepository(repository);
                // The bootstrap task is run by the master, and the proxy's task reports the
                // master's result.
                ISgTask task = scheduler.schedule(scope, "bootstrap", null);
                assertEquals(SgTaskState.SUCCESS, task.waitForCompletion(0));
                // The queue on node-2 receives the master's snapshots; the await polls it until
                // one shows this task, matched by id, in SUCCESS.
                BlockingQueue<SgTaskSchedulerSnapshot> queue = scheduler.obtainQueue(scope);
                TestHost.await(10, "the task's snapshot on node-2", v -> {
                    SgTaskSchedulerSnapshot snapshot = queue.poll();
                    return snapshot != null && snapshot.getTask() != null && snapshot.getTask().getId() == task.getId()
                            && snapshot.getTask().getState() == SgTaskState.SUCCESS;
                });
                // The host's own servlet reports the same task id for the repository, so both
                // nodes track one task.
                assertTrue(host.post("/plugins/servlet/svnmirror/projects/PRJ/repos/repo?command=get", "admin", null, null)
                        .body.contains("\"task\":{\"id\":" + task.getId() + ","));
                // The master refuses a stop on this repository, and the proxy reports that refusal
                // as REJECTED.
                assertEquals(SgTaskState.REJECTED, scheduler.schedule(scope, "stop", null).waitForCompletion(0));
                // the master answers a cancel request (a timeout throws)
                scheduler.cancelTask(scope, task.getId());
                // The queue obtained above is released so node-2 stops tracking snapshots for this
                // scope.
                scheduler.releaseQueue(scope);

                // a push from node-2 into a mirror writes the master's output to node-2's console
                SgMirrorTasksTest.mirror(host, "PRJ", "mirror", TestHost.svnRepository(host.dir, 1));
                // A list that can be read safely while being written, because the await reads it
                // while the console callbacks add to it.
                List<String> lines = new CopyOnWriteArrayList<>();
                ISgConsole console = new ISgConsole() {
                    public s createProcessEnvironment(p settings) {
                        return null;
                    }

                    // Only the format string is kept, unformatted, and that is what the await
                    // compares with.
                    public void println(String format, Object... params) {
                        lines.add(format);
                    }

                    public void error(String format, Object... params) {
                        lines.add(format);
                    }

                    public void flush() {
                    }
                };
                // The push carries no ref deltas and asks for a sync when the target is in the
                // INSTALLED stage.
                SgPushTaskParameters push = SgPushTaskParameters.builder().setConsole(console).setRefDeltas(List.of())
                        .addCommandFor(SgMirrorStage.INSTALLED, SgPushTaskParameters.Command.SYNC).build();
                // The mirror is looked up through node-2's repository service, and its scope is
                // the one the push is scheduled on.
                SgMirrorScope mirror = SgMirrorScope.forRepository(node.getRepositoryService().getBySlug("PRJ", "mirror"));
                // The push succeeds on node-2, and the sync output written on the master is
                // expected in this console's lines.
                assertEquals(SgTaskState.SUCCESS, scheduler.schedule(mirror, "push", push).waitForCompletion(0));
                TestHost.await(10, "the master's output", v -> lines.contains("Synchronizing with Subversion..."));
            } finally {
                service.shutdown();
                node.shutdown();
                executor.shutdownNow();
            }
        }
    }
}

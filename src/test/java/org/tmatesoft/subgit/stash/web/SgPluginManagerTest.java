/*
 * Starts SgPluginManager as the host program would, wiring the real mirror, task scheduler and
 * JSON services over HostServices. It is handed a SchedulerService that only records job runners
 * and job configs in maps, so tests can run the jobs themselves and inspect their schedules.
 * Node's constructor wires everything and calls onStart. close calls onStop, stops the executor
 * and shuts the host services down. Tests run the bootstrap and cleanup runners, count master
 * records in active objects and read JSON snapshots of a scope's task queue through Node.await,
 * which only works while the manager is started.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.tmatesoft.subgit.stash.mirror.SgAuthorsService;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.json.SgJsonAdapterFactoryService;
import org.tmatesoft.subgit.stash.mirror.json.SgJsonSecureStorage;
import org.tmatesoft.subgit.stash.mirror.json.SgJsonService;
import org.tmatesoft.subgit.stash.mirror.scheduler.ISgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.ISgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgBootstrapJobRunner;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgMasterRecord;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskSchedulerService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskSchedulerSnapshot;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.svn.SgSubversionService;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorTaskFactory;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorTasksTest;
import org.tmatesoft.subgit.stash.mirror.util.SgCleanupJobRunner;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import standin.host.HostServices;
import standin.host.TestHost;

import static org.junit.Assert.*;

public class SgPluginManagerTest {
    /**
     * Each test gets a fresh folder that serves as the host's data directory.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Bounds each test to 120 s, since awaits on snapshots and running tasks could otherwise block
     * the build.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(120);

    /**
     * The add-on started on a host node as the host program starts it, but with a job scheduler that keeps the jobs
     * for the test to run.
     */
    private static class Node implements AutoCloseable {
        final HostServices services;
        /**
         * Filled by registerJobRunner and emptied by unregisterJobRunner; run() looks runners up
         * here by key.
         */
        final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
        /**
         * Job configs the manager scheduled, kept so tests can read the job runner key, the
         * interval and the first run time.
         */
        final Map<JobId, JobConfig> jobs = new ConcurrentHashMap<>();
        /**
         * Counts onStop calls on the licence manager, so the test can prove that repeated stops
         * reach it only once.
         */
        final AtomicInteger licenceStops = new AtomicInteger();
        /**
         * Thread pool handed to the task scheduler; close shuts it down with shutdownNow so that
         * running tasks are interrupted.
         */
        final ExecutorService executor = Executors.newCachedThreadPool();
        final SgTaskSchedulerService scheduler;
        final SgJsonService json;
        final SgPluginManager manager;

        Node(HostServices s) {
            services = s;
            ApplicationPropertiesService properties = s.getApplicationPropertiesService();
            SgLoggerFactory loggerFactory = new SgLoggerFactory(properties);
            // Anonymous subclass that only counts onStop calls.
            SgLicenseManager licenseManager = new SgLicenseManager(properties) {
                public void onStop() {
                    licenceStops.incrementAndGet();
                }
            };
            SgMirrorService mirrorService = new SgMirrorService(properties, s.getRepositoryService(), s.getProjectService(),
                    s.getEventPublisher(), new SgAuthorsService(properties, s.getUserService()), new SgSubversionService(),
                    licenseManager, loggerFactory);
            scheduler = new SgTaskSchedulerService(loggerFactory, new SgMirrorTaskFactory(mirrorService, s.getSecurityService(), loggerFactory),
                    s.getClusterService(), s.getTopicService(), s.getLockService(), s.getActiveObjects(), executor);
            json = new SgJsonService(loggerFactory, new SgJsonAdapterFactoryService());
            manager = new SgPluginManager(properties, loggerFactory, scheduler, json, licenseManager, new SchedulerService() {
                public void registerJobRunner(JobRunnerKey key, JobRunner runner) {
                    runners.put(key, runner);
                }

                public void unregisterJobRunner(JobRunnerKey key) {
                    runners.remove(key);
                }

                public void scheduleJob(JobId id, JobConfig config) {
                    jobs.put(id, config);
                }

                // Always answers no jobs, so the manager never sees jobs left over from an earlier
                // start.
                public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey key) {
                    return List.of();
                }

                public void unscheduleJob(JobId id) {
                    jobs.remove(id);
                }
            });
            // onStart runs in the constructor, so every Node is started, and its job maps are
            // filled as soon as it exists.
            manager.onStart();
        }

        String run(JobRunnerKey key) {
            // Runs the job with a null request and answers the text of the result, such as
            // "success" or text starting with "aborted"; it fails if no runner is registered under
            // the key.
            return runners.get(key).runJob(null).toString();
        }

        int masters() {
            // Number of SgMasterRecord rows: 1 once bootstrap has elected this node, 0 after stop.
            return services.getActiveObjects().find(SgMasterRecord.class).length;
        }

        /** The scope's next snapshot that has the condition, as JSON. */
        JsonObject await(SgMirrorScope scope, java.util.function.Predicate<JsonObject> condition) throws Exception {
            ISgTaskScheduler taskScheduler = scheduler.getScheduler();
            // The queue is obtained for this wait only and released in finally, even when the wait
            // times out.
            BlockingQueue<SgTaskSchedulerSnapshot> queue = taskScheduler.obtainQueue(scope);
            // One-element array so that the lambda can hand the last parsed snapshot back out.
            JsonObject[] found = new JsonObject[1];
            try {
                TestHost.await(20, "a snapshot of " + scope, v -> {
                    // poll does not block; on null the lambda answers false and TestHost.await
                    // tries again.
                    SgTaskSchedulerSnapshot snapshot = queue.poll();
                    if (snapshot == null) {
                        return false;
                    }
                    StringWriter text = new StringWriter();
                    try {
                        // Serialises the snapshot with the same JSON service the web layer uses;
                        // the checked IOException becomes an AssertionError because the lambda
                        // cannot throw it.
                        json.write(snapshot, scope, text);
                    } catch (java.io.IOException e) {
                        throw new AssertionError(e);
                    }
                    found[0] = JsonParser.parseString(text.toString()).getAsJsonObject();
                    // Snapshots that fail the condition are consumed and dropped, so the first
                    // matching one is returned.
                    return condition.test(found[0]);
                });
            } finally {
                taskScheduler.releaseQueue(scope);
            }
            return found[0];
        }

        @Override
        public void close() {
            // Stops the manager before stopping the executor, so that onStop runs while task
            // threads can still finish.
            manager.onStop();
            executor.shutdownNow();
            services.shutdown();
        }
    }

    private static boolean ran(JsonObject snapshot, String name) {
        // The task field may be a non-object value, so it is checked before name and state are
        // read.
        JsonElement task = snapshot.get("task");
        return task.isJsonObject() && task.getAsJsonObject().get("name").getAsString().equals(name)
                && task.getAsJsonObject().get("state").getAsString().equals("SUCCESS");
    }

    @Test
    public void startSchedulesJobsAndStopRunsOnce() throws Exception {
        try (Node node = new Node(new HostServices(temp.getRoot(), List.of()))) {
            // onStart created the subgit/etc and subgit/usr directories under the data directory.
            assertTrue(new File(temp.getRoot(), "subgit/etc").isDirectory() && new File(temp.getRoot(), "subgit/usr").isDirectory());
            JobConfig cleanup = node.jobs.get(JobId.of("org.tmatesoft.subgit:cleanup"));
            assertEquals(SgCleanupJobRunner.KEY, cleanup.getJobRunnerKey());
            assertEquals(5 * 60_000, cleanup.getSchedule().getIntervalMillis());
            JobConfig bootstrap = node.jobs.get(JobId.of("org.tmatesoft.subgit:bootstrap"));
            assertEquals(SgBootstrapJobRunner.KEY, bootstrap.getJobRunnerKey());
            assertEquals(3 * 60_000, bootstrap.getSchedule().getIntervalMillis());
            // The first run time was fixed during onStart, before this line, so the remaining
            // delay must fall above 5 000 ms and at most 10 000 ms.
            long delay = bootstrap.getSchedule().getFirstRunTime().getTime() - System.currentTimeMillis();
            assertTrue(delay > 5_000 && delay <= 10_000);
            // Exactly two runners are registered: one for cleanup and one for bootstrap.
            assertEquals(2, node.runners.size());

            assertEquals("success", node.run(SgBootstrapJobRunner.KEY));
            assertEquals(1, node.masters());
            JobRunner bootstrapRunner = node.runners.get(SgBootstrapJobRunner.KEY);
            long stopping = System.currentTimeMillis();
            // The second onStop must change nothing: the licence stop count stays 1, and both
            // calls together take under 10 s.
            node.manager.onStop();
            node.manager.onStop();
            assertTrue(System.currentTimeMillis() - stopping < 10_000);
            assertEquals(1, node.licenceStops.get());
            assertEquals(0, node.masters());
            assertThrows(SgException.class, node.scheduler::getScheduler);
            // A runner called after stop still answers, but with a result starting with "aborted".
            assertTrue(bootstrapRunner.runJob(null).toString().startsWith("aborted"));
            assertTrue(node.runners.isEmpty());
            assertFalse(node.jobs.containsKey(JobId.of("org.tmatesoft.subgit:cleanup")));
        }
    }

    @Test
    public void bootstrapJobElectsMasterAndBootstrapsMirrors() throws Exception {
        // The first host installs a mirror and is then closed; its data directory is reused below,
        // so the Node starts with a mirror already present.
        File data;
        SgMirrorScope scope;
        try (TestHost host = new TestHost()) {
            SgMirrorTasksTest.mirror(host, "PRJ", "repo", TestHost.svnRepository(host.dir, 1));
            scope = SgMirrorScope.forRepository(host.services().getRepositoryService().getBySlug("PRJ", "repo"));
            data = host.services().getApplicationPropertiesService().getDataDir();
        }
        File authors = new File(data, "subgit/authors.txt");
        assertTrue(authors.delete());

        try (Node node = new Node(new HostServices(data, List.of()))) {
            assertEquals("success", node.run(SgBootstrapJobRunner.KEY));
            assertEquals(1, node.masters());
            // The global bootstrap's snapshot must carry coreDefaultDomain in its data.
            assertTrue(node.await(SgMirrorScope.global(), s -> ran(s, "bootstrap")).getAsJsonObject("data").has("coreDefaultDomain"));
            assertTrue(authors.isFile());
            // the installed mirror gets a verify: at its slot after the global bootstrap, or at once when the
            // scope's own queue-load bootstrap came first
            node.await(scope, s -> s.getAsJsonArray("pending").asList().stream().map(JsonElement::getAsJsonObject).anyMatch(task ->
                    task.get("name").getAsString().equals("verify") && task.get("scheduled").getAsLong() > System.currentTimeMillis() + 30_000)
                    || s.get("task").isJsonObject() && s.getAsJsonObject("task").get("name").getAsString().equals("verify"));
        }
    }

    @Test
    public void cleanupJobDropsIdleSessionsAndScopes() throws Exception {
        try (Node node = new Node(new HostServices(temp.getRoot(), List.of()))) {
            node.services.createProject("PRJ", "Project");
            SgMirrorScope scope = SgMirrorScope.forRepository(node.services.createRepository("PRJ", "repo"));
            // The bootstrap is scheduled by hand, so the scope is tracked before the session is
            // opened.
            ISgTask task = node.scheduler.getScheduler().schedule(scope, "bootstrap", null);
            assertEquals(SgTaskState.SUCCESS, task.waitForCompletion(0));
            // The storage reference is kept so that its replacement can be detected once cleanup
            // has dropped the session.
            SgJsonSecureStorage storage = node.json.openSession(scope);
            node.json.releaseSession(scope);
            // Cleanup may need several runs before it drops the released session, so it runs
            // inside the wait until the scope has a different storage object.
            TestHost.await(20, "the released session to go", v -> {
                assertEquals("success", node.run(SgCleanupJobRunner.KEY));
                return node.json.getStorage(scope) != storage;
            });
            // the scope was no longer tracked, so its queue is loaded anew
            assertNotEquals(task.getId(), node.await(scope, s -> ran(s, "bootstrap")).getAsJsonObject("task").get("id").getAsLong());
        }
    }
}

/*
 * Tests SgTaskScheduler on host services created in a temporary folder. The task factory makes
 * every known task a Job whose parameters pick its behaviour, and it loads scope data from the
 * test's data map. Tests hold jobs on latches to get running and pending tasks side by side. They
 * then observe the scheduler through task states, through snapshot queues turned into JSON by
 * Gson, and through its package-visible running, queues and snapshots maps, which they read under
 * the scheduler's lock. The factory's pre- and post-run hooks are recorded in order in hooks.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.svn.core.SVNCancelException;
import standin.host.HostServices;
import standin.host.TestHost;

import static org.junit.Assert.*;
import static org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState.*;

/**
 * The scheduler's own rules, with tasks whose parameters say what they do: "hold" waits for its release, "fail"
 * throws (with "svn" a cancel exception as the cause), "norollback" fails without asking for a rollback, "keep"
 * cancels no other task, "picky" is not applicable for the data "closed".
 */
public class SgTaskSchedulerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Each test is limited to 60 seconds, so a latch that is never released fails the test instead
     * of hanging it.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * GLOBAL is the parent of REPO and OTHER, which are siblings; the scope toString values name
     * the children in parent snapshots.
     */
    private static final Scope GLOBAL = new Scope("g"), REPO = new Scope("g/r"), OTHER = new Scope("g/s");
    /**
     * Scope data that loadData serves; tests set it to "closed" to make "picky" jobs inapplicable.
     */
    private final Map<SgTaskScope, Serializable> data = new ConcurrentHashMap<>();
    /**
     * Filled from scheduler threads and read by the test, hence a thread-safe list.
     */
    private final List<String> hooks = new CopyOnWriteArrayList<>();
    private HostServices host;
    private SgTaskScheduler scheduler;

    /**
     * includes is a prefix test on the path, so "g" includes "g/r" and "g/s" and every scope
     * includes itself. parent gives GLOBAL for any path containing "/" and null otherwise, so the
     * tree has two levels.
     */
    record Scope(String path) implements SgTaskScope {
        public boolean includes(SgTaskScope other) {
            return ((Scope) other).path.startsWith(path);
        }

        public SgTaskScope parent() {
            return path.contains("/") ? GLOBAL : null;
        }
    }

    static class Job extends SgTask {
        /**
         * started opens when run begins and released lets a "hold" job go on; the flags are
         * volatile because scheduler threads set them and the test reads them.
         */
        final CountDownLatch started = new CountDownLatch(1), released = new CountDownLatch(1);
        volatile boolean rolledBack, postRun;

        Job(SgTaskScheduler scheduler, String name, SgTaskScope scope, long time, Serializable parameters) {
            super(scheduler, name, scope, time, parameters);
        }

        /**
         * Flags match as substrings of the parameters' string form, so "hold keep" sets both, and
         * null parameters, read as "null", set none.
         */
        private boolean is(String flag) {
            return String.valueOf(getParameters()).contains(flag);
        }

        public boolean isApplicableFor(Serializable data) {
            return !is("picky") || !"closed".equals(data);
        }

        /**
         * Unless a job is marked "keep", it cancels every other task the scheduler asks about,
         * which newerTasksCancelOlderOnes relies on.
         */
        public boolean shouldCancel(SgTask other) {
            return !is("keep");
        }

        public void run(Serializable data) {
            started.countDown();
            try {
                if (is("hold")) {
                    released.await();
                }
            } catch (InterruptedException e) {
                throw new SgException("interrupted");
            }
            // The check runs after the hold, so a job cancelled while held ends CANCELLED once
            // released, as scheduleRunSnapshotCancel expects.
            checkCancelled();
            if (is("fail")) {
                // "norollback" clears the rollback request. With "svn", the cause is an
                // SVNCancelException, and failedTaskRollsBack expects that failure to end
                // CANCELLED rather than FAILED.
                setNeedsRollback(!is("norollback"));
                throw new IllegalStateException("broken", is("svn") ? new SVNCancelException() : null);
            }
        }

        public void postRun(Serializable data) {
            postRun = true;
        }

        public void rollback(Serializable data) {
            rolledBack = true;
        }

        /**
         * The scheduler builds status messages through this, so a failed job reports "error:
         * broken".
         */
        protected String formatErrorMessage(String message) {
            return "error: " + message;
        }
    }

    @Before
    public void start() throws Exception {
        host = new HostServices(temp.newFolder(), List.of());
        // The factory gives null for "unknown", so schedule returns null for that name. It sends
        // every task to the core executor. Only parentless scopes report children, and only child
        // scopes publish to their parent. Idle snapshots are not kept.
        scheduler = new SgTaskScheduler(new SgLoggerFactory(host.getApplicationPropertiesService()), new SgTaskFactoryService() {
            public SgTask createTask(SgTaskScheduler s, String name, SgTaskScope scope, long time, Serializable parameters) {
                return "unknown".equals(name) ? null : new Job(s, name, scope, time, parameters);
            }

            public Serializable loadData(SgTaskScope scope) {
                // A scope with no entry reads as "open".
                return data.getOrDefault(scope, "open");
            }

            public Serializable getChildView(SgTaskScope scope, Serializable parameters) {
                return parameters;
            }

            public boolean hasChildren(SgTaskScope scope, Serializable parameters) {
                return scope.parent() == null;
            }

            public boolean publishParentOnChildChanges(SgTaskScope scope, Serializable parameters) {
                return scope.parent() != null;
            }

            public String getBootstrapTaskName() {
                return "bootstrap";
            }

            public String toString(SgTaskScope parent, Serializable params) {
                return String.valueOf(params);
            }

            public void preRun(SgTask task) {
                hooks.add("pre " + task.getName());
            }

            public void postRun(SgTask task) {
                hooks.add("post " + task.getName() + " " + task.getState());
            }

            public String getExecutorName(SgTaskScope scope, String taskName) {
                return SgTaskScheduler.CORE_EXECUTOR_NAME;
            }

            public boolean keepIdleSnapshot(SgTaskScope scope, Serializable parameters) {
                return false;
            }
        }, host.getTopicService());
    }

    @After
    public void stop() {
        scheduler.shutdown();
        host.shutdown();
    }

    private Job schedule(SgTaskScope scope, String parameters) {
        // Every task is named "sync" so they compete on the same scope; the parameters alone set
        // what each job does.
        return (Job) scheduler.schedule(scope, "sync", parameters);
    }

    /** Runs a task to its end and waits until the scheduler has let go of it. */
    private SgTaskState run(SgTaskScope scope, String parameters) throws InterruptedException {
        // Completion alone does not mean the scheduler is done with the scope; the wait for the
        // scope to leave the running map, read under the scheduler's lock, lets the next task
        // start on an idle scope.
        SgTaskState state = schedule(scope, parameters).waitForCompletion(0);
        TestHost.await(10, "idle scope", v -> {
            synchronized (scheduler) {
                return !scheduler.running.containsKey(scope);
            }
        });
        return state;
    }

    /** The next snapshot in the queue that the condition accepts, as JSON. */
    private static JsonObject await(BlockingQueue<SgTaskSchedulerSnapshot> queue, Predicate<JsonObject> condition) throws InterruptedException {
        // Polls for up to 10 seconds in 200 ms steps, skipping snapshots the condition rejects;
        // each snapshot is turned into JSON so fields can be checked by name.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            SgTaskSchedulerSnapshot snapshot = queue.poll(200, TimeUnit.MILLISECONDS);
            JsonObject json = snapshot == null ? null : new Gson().toJsonTree(snapshot).getAsJsonObject();
            if (json != null && condition.test(json)) {
                return json;
            }
        }
        throw new AssertionError("no such snapshot");
    }

    private static boolean task(JsonObject snapshot, SgTask task, SgTaskState state) {
        JsonObject status = snapshot.getAsJsonObject("task");
        // Gives false for a snapshot with no current task; otherwise both the id and the state
        // name must match.
        return status != null && status.get("id").getAsLong() == task.getId() && state.name().equals(status.get("state").getAsString());
    }

    @Test
    public void scheduleRunSnapshotCancel() throws Exception {
        // The held job occupies REPO, so the "keep" job waits as pending and does not cancel it.
        Job running = schedule(REPO, "hold");
        assertTrue(running.started.await(10, TimeUnit.SECONDS));
        Job pending = schedule(REPO, "keep");
        assertEquals(RUNNING, running.getState());
        assertEquals(PENDING, pending.getState());
        BlockingQueue<SgTaskSchedulerSnapshot> queue = scheduler.obtainQueue(REPO);
        // The running snapshot lists the pending job and carries the scope data "open" from
        // loadData.
        JsonObject snapshot = await(queue, s -> task(s, running, RUNNING));
        assertEquals(pending.getId(), snapshot.getAsJsonArray("pending").get(0).getAsJsonObject().get("id").getAsLong());
        assertEquals("open", snapshot.get("data").getAsString());

        // Cancelling a pending task returns its id and ends it at once; cancelling the running one
        // returns -1 and only moves it to CANCELLING.
        assertEquals(pending.getId(), scheduler.cancelTask(REPO, pending.getId()));
        assertEquals(CANCELLED, pending.waitForCompletion(0));
        assertEquals(-1, scheduler.cancelTask(REPO, running.getId()));
        JsonObject cancelling = await(queue, s -> task(s, running, CANCELLING));
        assertEquals(0, cancelling.getAsJsonArray("pending").size());
        // While cancelling, the task is shown as no longer cancellable and the pending list is
        // empty.
        assertFalse(cancelling.getAsJsonObject("task").get("cancellable").getAsBoolean());
        running.released.countDown();
        assertEquals(CANCELLED, running.waitForCompletion(0));
        await(queue, s -> task(s, running, CANCELLED));
        // A cancelled job is not rolled back.
        assertFalse(running.rolledBack);

        // With null parameters the job has no flags and succeeds at once; its SUCCESS snapshot
        // also marks it as not cancellable.
        Job next = schedule(REPO, null);
        assertEquals(SUCCESS, next.waitForCompletion(0));
        assertFalse(await(queue, s -> task(s, next, SUCCESS)).getAsJsonObject("task").get("cancellable").getAsBoolean());
        scheduler.releaseQueue(REPO);

        // a cancel for a scope that nothing tracks leaves a bare queue, which cleanup drops
        Scope untracked = new Scope("g/t");
        assertEquals(-1, scheduler.cancelTask(untracked, 1));
        scheduler.cleanup();
        assertFalse(scheduler.queues.containsKey(untracked));
    }

    @Test
    public void queueOfASchedulerNotYetRunning() throws Exception {
        BlockingQueue<SgTaskSchedulerSnapshot> queue = scheduler.obtainQueue(REPO);
        await(queue, s -> s.getAsJsonObject("task") != null && "bootstrap".equals(s.getAsJsonObject("task").get("name").getAsString()));
        scheduler.releaseQueue(REPO);
    }

    @Test
    public void rejectsTasksTheStateDoesNotAllow() throws Exception {
        // An unknown task name produces no task at all.
        assertNull(scheduler.schedule(REPO, "unknown", null));
        data.put(REPO, "closed");
        // run leaves REPO idle with its data "closed", so the picky job is rejected when scheduled
        // and is already complete.
        assertEquals(SUCCESS, run(REPO, null));
        Job rejected = schedule(REPO, "picky");
        assertEquals(REJECTED, rejected.getState());
        assertTrue(rejected.isCompleted());

        // a busy scope takes the task, and drops it when the running task leaves the state inapplicable
        Job running = schedule(REPO, "hold keep");
        assertTrue(running.started.await(10, TimeUnit.SECONDS));
        // "keep" on both jobs stops either from cancelling the other, so the picky one waits as
        // pending; after the held job ends, the picky one ends CANCELLED because the data is still
        // "closed".
        Job queued = schedule(REPO, "picky keep");
        assertEquals(PENDING, queued.getState());
        running.released.countDown();
        assertEquals(CANCELLED, queued.waitForCompletion(0));

        data.put(REPO, "open");
        assertEquals(SUCCESS, run(REPO, null));
        // With the data back to "open", the picky job runs to SUCCESS.
        assertEquals(SUCCESS, run(REPO, "picky"));

        // while a started task keeps it shutting down, the scheduler rejects; once down, it throws
        Job last = schedule(REPO, "hold");
        assertTrue(last.started.await(10, TimeUnit.SECONDS));
        // the one core thread is busy, so this task waits in the executor, not yet started
        Job waiting = schedule(OTHER, null);
        // Waits until OTHER appears in the running map, so the task has been handed over but has
        // not started.
        TestHost.await(10, "a task handed to the executor", v -> {
            synchronized (scheduler) {
                return scheduler.running.containsKey(OTHER);
            }
        });
        // shutdown returns an object to wait on. The task that has not started ends SHUTDOWN at
        // once, and new tasks are rejected while the held job still runs.
        Object stopped = scheduler.shutdown();
        assertTrue(waiting.isCompleted());
        assertEquals(SHUTDOWN, waiting.getState());
        assertEquals(REJECTED, schedule(REPO, null).getState());
        last.released.countDown();
        assertEquals(SHUTDOWN, last.waitForCompletion(0));
        // isShutdown is checked under the same lock before waiting, so a notify sent earlier is
        // not missed; the wait is bounded at 30 seconds.
        synchronized (stopped) {
            if (!scheduler.isShutdown()) {
                stopped.wait(30_000);
            }
        }
        // Once fully down, schedule throws SgException instead of returning a rejected task.
        assertThrows(SgException.class, () -> schedule(REPO, null));
    }

    @Test
    public void newerTasksCancelOlderOnes() throws Exception {
        Job running = schedule(REPO, "hold");
        assertTrue(running.started.await(10, TimeUnit.SECONDS));
        // "keep" stops this job from cancelling the running one, so both are present when the
        // newest arrives.
        Job kept = schedule(REPO, "hold keep");
        // The newest job has no "keep", so it cancels both: the pending one becomes CANCELLED and
        // the running one AUTO_CANCELLED.
        Job newest = schedule(REPO, null);
        assertEquals(CANCELLED, kept.getState());
        assertEquals(AUTO_CANCELLED, running.getState());
        running.released.countDown();
        // The running job keeps AUTO_CANCELLED even after it is released and finishes its run.
        assertEquals(AUTO_CANCELLED, running.waitForCompletion(0));
        assertEquals(SUCCESS, newest.waitForCompletion(0));
    }

    @Test
    public void failedTaskRollsBack() throws Exception {
        // A job that fails and asks for rollback ends FAILED. Its message is built by
        // formatErrorMessage, rollback and postRun both run, and the hooks record one pre and one
        // post with the final state.
        Job failed = schedule(REPO, "fail");
        assertEquals(FAILED, failed.waitForCompletion(0));
        assertEquals("error: broken", failed.getStatus().getMessage());
        assertTrue(failed.rolledBack && failed.postRun);
        assertEquals(List.of("pre sync", "post sync FAILED"), hooks);

        Job plain = schedule(REPO, "fail norollback");
        assertEquals(FAILED, plain.waitForCompletion(0));
        assertFalse(plain.rolledBack);
        // With the svn cause, the failure is counted as a cancel.
        assertEquals(CANCELLED, schedule(REPO, "fail svn").waitForCompletion(0));

        // a final state stays; only a shutdown overrides it
        failed.setState(RUNNING);
        failed.setMessage("later");
        assertEquals(FAILED, failed.getState());
        assertEquals("error: broken", failed.getStatus().getMessage());
        failed.setState(SHUTDOWN);
        assertEquals(SHUTDOWN, failed.getState());
        EnumSet.of(CREATED, PENDING, RUNNING, CANCELLING).forEach(state -> assertFalse(state.isFinal()));
        // EnumSet.range follows declaration order, so every state from SUCCESS to TIMEOUT is final
        // and the four listed before it are not.
        EnumSet.range(SUCCESS, TIMEOUT).forEach(state -> assertTrue(state.isFinal()));
    }

    @Test
    public void parentSnapshotsShowChildrenAndDataChanges() throws Exception {
        Job repo = schedule(REPO, null);
        assertEquals(SUCCESS, repo.waitForCompletion(0));
        // OTHER gets a data change but no task, and the assertions below show that only REPO is
        // listed among GLOBAL's children.
        scheduler.dataChanged(OTHER, "open");
        BlockingQueue<SgTaskSchedulerSnapshot> queue = scheduler.obtainQueue(GLOBAL);
        JsonObject children = await(queue, s -> !s.get("children").isJsonNull()).getAsJsonObject("children");
        assertEquals(Set.of(REPO.toString()), children.keySet());
        // The child entry is keyed by REPO's toString and carries the task that ran there.
        assertEquals(repo.getId(), children.getAsJsonObject(REPO.toString()).getAsJsonObject("task").get("id").getAsLong());

        SgTaskSchedulerSnapshot before = scheduler.snapshots.get(REPO);
        scheduler.dataChanged(REPO, "open");
        // Reporting unchanged data keeps the very same snapshot object, so nothing new is
        // published.
        assertSame(before, scheduler.snapshots.get(REPO));
        scheduler.dataChanged(REPO, "closed");
        // Changed data, "closed", reaches the parent's view of the child.
        await(queue, s -> "closed".equals(s.getAsJsonObject("children").getAsJsonObject(REPO.toString()).get("data").getAsString()));
        scheduler.releaseQueue(GLOBAL);
    }
}

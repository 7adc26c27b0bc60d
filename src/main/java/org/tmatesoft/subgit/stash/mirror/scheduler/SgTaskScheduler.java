/*
 * Runs a task scheduler for each scope. At most one task runs per scope, and later requests wait
 * in an ordered queue. It publishes a status snapshot of each scope to local poll queues and to
 * other cluster nodes. The first call that needs a queue starts a dispatcher thread (run), a
 * snapshot publisher thread and the cluster topic subscriptions; the dispatcher moves each due
 * queue head into the running map and hands it to a named thread pool. Status or data changes
 * rebuild the scope's snapshot and push it to the scope and, when asked, to its parents. Queues,
 * running tasks, snapshots and listener maps are guarded by this object's monitor, while public
 * entry points hold the read side of stateLock.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import com.a.a.a.b.e;
import com.atlassian.bitbucket.topic.MessageEvent;
import com.atlassian.bitbucket.topic.TopicListener;
import com.atlassian.bitbucket.topic.TopicService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgCancelTaskMessage;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgClusterMessage;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgRequestSnapshotMessage;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgScheduleTaskMessage;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgTaskCancelledMessage;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgTaskCompletedMessage;
import org.tmatesoft.subgit.stash.mirror.scheduler.message.SgTaskScheduledMessage;
import org.tmatesoft.subgit.stash.mirror.scheduler.proxy.SgProxyConsole;
import org.tmatesoft.subgit.stash.mirror.tasks.SgPushTaskParameters;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.subgit.stash.mirror.util.SgTextUtil;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.translator.util.a;

public class SgTaskScheduler implements TopicListener, Runnable, ISgTaskScheduler {

  /**
   * Milliseconds a released local scope still counts as listened to, so cleanup keeps its snapshot
   * for 10 s after releaseQueue.
   */
  private static final long QUEUE_TTL = 10 * 1000;
  /**
   * Milliseconds run() waits for each executor to terminate at shutdown, 20 s per executor.
   */
  private static final long SHUTDOWN_TIMEOUT = 20 * 1000;
  /**
   * Milliseconds after the last remote snapshot request before cleanup stops tracking a remote
   * scope, 10 minutes.
   */
  private static final long REMOTE_QUEUE_TTL = 10 * 60 * 1000;
  /**
   * Identity marker passed as bootstrap parameters; shouldReject compares it with == to treat that
   * bootstrap as a queue load.
   */
  private static final Serializable QUEUE_LOAD_BOOTSTRAP = new Serializable() {};
  /**
   * Identity marker that refresh passes as parameters for each tracked scope.
   */
  public static final Serializable REFRESH_BOOTSTRAP = new Serializable() {};
  public static final String CORE_EXECUTOR_NAME = "core";

  private static final long SNAPSHOT_PUBLISHING_INTERVAL = 250L;
  private static final long REMOTE_SNAPSHOT_PUBLISHING_RATIO = 4L;

  /**
   * Passed to the publisher as the listener, in place of a single thread key or the topic service.
   */
  static final Object ALL_QUEUES = new Object();

  final Logger log;

  private final TopicService topicService;
  private final SnapshotPublisher snapshotPublisher;
  /**
   * Pending tasks per scope. getQueue always creates a LinkedList, which addTaskToQueue relies on
   * when it casts the queue to sort it.
   */
  final Map<SgTaskScope, Queue<SgTask>> queues;
  /**
   * At most one task per scope; run() skips a scope's queue while the scope has an entry here.
   */
  final Map<SgTaskScope, SgTask> running;
  final Map<SgTaskScope, SgTaskSchedulerSnapshot> snapshots;
  /**
   * Per scope, the poll queues handed out by obtainQueue, keyed by the thread that obtained each
   * one.
   */
  final Map<SgTaskScope, Map<Object, LinkedBlockingQueue<SgTaskSchedulerSnapshot>>> pollQueues;

  private final Map<String, ThreadPoolExecutor> executors;

  final SgTaskFactoryService taskFactoryService;

  /**
   * Time each scope's local poll queue was last released, checked against QUEUE_TTL.
   */
  private final Map<SgTaskScope, Long /*System.currentTimeMillis()*/> releaseTimes;

  /**
   * Time of the latest remote snapshot request per scope; cleanup expires entries after
   * REMOTE_QUEUE_TTL.
   */
  private final Map<SgTaskScope, Long /*System.currentTimeMillis()*/> remoteScopes;
  private final Collection<String> subscriberIds;

  private final Object shutdownMonitor = new Object();

  /**
   * Volatile, so the dispatcher and callers see state changes without holding the monitor.
   */
  volatile State state;

  /**
   * Fair lock. Public entry points hold its read side, and only ensureSchedulerIsRunning takes the
   * write side.
   */
  final ReadWriteLock stateLock;

  /**
   * When false, snapshot changes are pushed to the scope itself and never to parent scopes.
   */
  private boolean isUpdateParentScopes;


  public SgTaskScheduler(
    SgLoggerFactory loggerFactory,
    SgTaskFactoryService taskFactoryService,
    TopicService topicService)
  {
    this.log = loggerFactory.getLogger("scheduler");

    this.queues = new HashMap<>();
    this.running = new HashMap<>();
    this.snapshots = new HashMap<>();
    this.releaseTimes = new HashMap<>();
    this.remoteScopes = new HashMap<>();
    this.subscriberIds = new ArrayList<>();
    this.pollQueues = new HashMap<>();

    this.taskFactoryService = taskFactoryService;
    this.topicService = topicService;
    this.snapshotPublisher = new SnapshotPublisher(this, topicService, log);

    this.state = State.NOT_RUNNING;
    this.stateLock = new ReentrantReadWriteLock(true);

    this.executors = new HashMap<>();

    this.isUpdateParentScopes = true;
  }

  /**
   * A size of zero or below means unlimited. The executor is created if needed, and nothing
   * changes when the core size already matches.
   */
  public void setExecutorPoolSize(String name, int poolSize) {
    if (poolSize <= 0) {
      poolSize = Integer.MAX_VALUE;
    }

    synchronized (executors) {
      ThreadPoolExecutor executor = getExecutor(name);
      if (executor.getCorePoolSize() == poolSize) {
        return;
      }

      log.info(name + " maximum thread pool size set to " +
        (poolSize == Integer.MAX_VALUE ? "unlimited" : Integer.toString(poolSize)));

      executor.setCorePoolSize(poolSize);
    }
  }

  /**
   * The pool name comes from the task factory for the scope and task name, so cancellation and
   * shutdown look up the same pool that execute used.
   */
  private ThreadPoolExecutor getExecutorForTask(SgTaskScope scope, String taskName) {
    return getExecutor(taskFactoryService.getExecutorName(scope, taskName));
  }

  /**
   * Lazily creates one pool per name and keeps it for the scheduler's lifetime. Each pool starts
   * with a core size of one until setExecutorPoolSize changes it, and idle threads end after 70 s.
   */
  private ThreadPoolExecutor getExecutor(String executorName) {
    synchronized (executors) {
      if (!executors.containsKey(executorName)) {
        ThreadFactory threadFactory = new TrackingThreadFactory(executorName);
        // with an unbounded work queue only the core pool size limits the number of threads
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
            1, Integer.MAX_VALUE,
            70L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            threadFactory,
            new ThreadPoolExecutor.AbortPolicy());
        // all threads die during inactivity
        executor.allowCoreThreadTimeOut(true);
        executors.put(executorName, executor);
      }

      return executors.get(executorName);
    }
  }

  /**
   * Only a switch from false to true republishes. Every tracked scope that has children then gets
   * its snapshot pushed to all local poll queues.
   */
  public synchronized void setUpdateParentScopes(boolean isUpdateParentScopes) {
    boolean becomeActive = isUpdateParentScopes && !this.isUpdateParentScopes;
    this.isUpdateParentScopes = isUpdateParentScopes;

    if (becomeActive) {
      // push snapshots of parent scopes on activation
      for (SgTaskScope scope : snapshots.keySet()) {
        if (taskFactoryService.hasChildren(scope, snapshots.get(scope).getData())) {
          pushSnapshot(scope, ALL_QUEUES);
        }
      }
    }
  }

  @Override
  public long cancelTask(SgTaskScope targetScope, long targetTaskId) {
    stateLock.readLock().lock();
    try {
      state.assumeRunning();
      synchronized (this) {
        // getQueue may start the scheduler, and it creates an empty queue for an unknown scope,
        // which cleanup later removes.
        Queue<SgTask> queue = getQueue(targetScope);
        Iterator<SgTask> iterator = queue.iterator();
        while (iterator.hasNext()) {
          SgTask task = iterator.next();
          if (task.getId() == targetTaskId) {
            iterator.remove();
            task.setState(SgTaskState.CANCELLED);
            task.setCompleted(true);
            log(task, "cancelled");
            return task.getId();
          }
        }
        SgTask task = running.get(targetScope);
        if (task != null && task.getId() == targetTaskId && task.isCancellable()) {
          task.setState(SgTaskState.CANCELLED);
          log(task, "cancelling");
          ThreadPoolExecutor executor = getExecutorForTask(task.getScope(), task.getName());
          // ThreadPoolExecutor.remove returns true only when an equal wrapper is still waiting in
          // the work queue, so a task already taken by a thread stays in the running map.
          if (executor.remove(new TaskWrapper(this, task))) {
            log(task, "removed from execution queue");
            task.setCompleted(true);
            internalStatusChanged(task.getScope());
            running.remove(targetScope);
            // Wakes run() so the scope's next queued task can be dispatched.
            notify();
            return task.getId();
          }
        }
        return -1;
      }
    } finally {
      stateLock.readLock().unlock();
    }
  }

  @Override
  public ISgTask schedule(SgTaskScope scope, String taskName, Serializable parameters) {
    return schedule(scope, taskName, -1, parameters);
  }

  /**
   * @param taskName   Task name to schedule
   * @param timeToRun  time when task will start to run
   *                   -1 -- when all prior schedules would be completed, positive number -- absolute time (wall-clock):
   *                   e.g. System.currentTimeMillis() + 500 - run in 500 milliseconds
   * @param parameters Parameters to pass
   *
   * @return Task description which completion and cancellation can be listened, or null if the task name is unknown
   */
  @Nullable
  public SgTask schedule(SgTaskScope scope, String taskName, long timeToRun, Serializable parameters) {

    SgTask task;
    stateLock.readLock().lock();
    try {
      state.assumeRunning();

      // The factory may return null for an unknown name, which is reported as a null result rather
      // than an exception.
      task = taskFactoryService.createTask(this, taskName, scope, timeToRun, parameters);
      if (task == null) {
        logS(scope, "unknown task '%s'", taskName);
        return null;
      }

      synchronized (this) {
        // A rejected task is returned completed with state REJECTED rather than as null, so
        // callers must check its state.
        if (shouldReject(task)) {
          task.setState(SgTaskState.REJECTED);
          task.setCompleted(true);
          return task;
        }
        log(task, "adding to queue");
        // addTaskToQueue may return a new queue instead of changing the given one, hence the put
        // below. cancelScheduledTasks only walks entries ahead of the new task, so timed tasks
        // ordered after it are not cancelled by it.
        Queue<SgTask> queue = addTaskToQueue(getQueue(scope), task);
        cancelScheduledTasks(task, queue);
        queues.put(scope, queue);

        log(task, "added to queue");
        // The new task may also auto-cancel the scope's running task if its shouldCancel allows
        // it.
        cancelRunningTask(scope, task, SgTaskState.AUTO_CANCELLED);

        task.setState(SgTaskState.PENDING);
        // Wakes the dispatcher, which could otherwise sleep until a later time or indefinitely.
        notify();
      }

      return task;
    } finally {
      stateLock.readLock().unlock();
    }
  }

  /**
   * The checks run in order. Shutdown rejects everything, and a queue-load bootstrap runs only on
   * a scope with no tasks and no snapshot. Any other task joins a busy scope. On an idle scope, a
   * task is rejected when the known data is not applicable, or when there is no data yet and the
   * task is not runnable. Example: an idle scope with data D accepts task T only if
   * T.isApplicableFor(D).
   */
  private boolean shouldReject(SgTask task) {
    if (state == State.SHUTDOWN || state == State.SHUTTING_DOWN) {
      log(task, "rejected, scheduler is shutting down");
      return true;
    }

    if (isBootstrap(task) && task.getParameters() == QUEUE_LOAD_BOOTSTRAP) {
      boolean accept = isIdle(task.getScope()) && snapshots.get(task.getScope()) == null;
      if (!accept) {
        log(task, "queue load rejected, queue already present");
      } else {
        log(task, "will run to init queue");
      }
      return !accept;
    }

    if (!isIdle(task.getScope())) {
      return false;
    }
    SgTaskSchedulerSnapshot snapshot = snapshots.get(task.getScope());
    if (snapshot != null && snapshot.getData() != null && !task.isApplicableFor(snapshot.getData())) {
      log(task, "rejected, state is not applicable: " + taskFactoryService.toString(task.getScope(), snapshot.getData()));
      return true;
    }

    if ((snapshot == null || snapshot.getData() == null) && !task.isRunnable()) {
      log(task, "rejected, not runnable");
      // no dependenc and non-runnable task should wait until queue is loaded
      return true;
    }

    return false;
  }

  private boolean isIdle(SgTaskScope scope) {// true when the scope has neither queued nor running tasks
    Queue<SgTask> queue = queues.get(scope);
    SgTask runningTask = running.get(scope);
    return (queue == null || queue.isEmpty()) && runningTask == null;
  }

  /**
   * A null schedulingTask skips the shouldCancel check. Only an unstarted task that the executor
   * still queues is finished here; a started one keeps its new state and stays in running.
   */
  private void cancelRunningTask(SgTaskScope scope, SgTask schedulingTask, SgTaskState cancellationState) {
    SgTask runningTask = running.get(scope);
    if (runningTask != null && runningTask.isCancellable() && (schedulingTask == null || schedulingTask.shouldCancel(runningTask))) {
      runningTask.setState(cancellationState);
      log(runningTask, "cancelling");
      if (!runningTask.isStarted() && getExecutorForTask(runningTask.getScope(), runningTask.getName()).remove(new TaskWrapper(this, runningTask))) {
        // if remove returned "true" then we didn't start the task, but planned to run it,
        // so remove it from the "running" map and notify the monitor as it's now not running
        log(runningTask, "removed from execution queue");
        runningTask.setCompleted(true);
        internalStatusChanged(runningTask.getScope());
        running.remove(scope);
        notify();
      }
    } else if (runningTask != null) {
      log(runningTask, "kept");
    }
  }

  /**
   * Walks from the head and stops at the given task itself, so only entries ahead of it are
   * checked. Example: queue [A, B, new], where new.shouldCancel(A) alone is true, becomes [B,
   * new].
   */
  private void cancelScheduledTasks(SgTask task, Queue<SgTask> queue) {
    Iterator<SgTask> iterator = queue.iterator();
    while (iterator.hasNext()) {
      SgTask scheduledTask = iterator.next();

      if (scheduledTask == task) {
        break;
      }

      // a null task cancels every queued task
      if (task == null || task.shouldCancel(scheduledTask)) {
        iterator.remove();
        scheduledTask.setState(SgTaskState.CANCELLED);
        scheduledTask.setCompleted(true);
        log(scheduledTask, "cancelled");
      } else {
        log(scheduledTask, "kept");
      }
    }
  }

  /**
   * Stops at the first task that fits the state, so later inapplicable tasks survive. Example:
   * queue [A, B, C, D] with A and B inapplicable and C applicable leaves [C, D] even if D is
   * inapplicable. Returns true if anything was cancelled; a null state or an empty queue changes
   * nothing.
   */
  final boolean cancelScheduledInapplicableTasks(Serializable state, Queue<SgTask> queue) {
    if (state == null || queue == null || queue.isEmpty()) {
      return false;
    }
    boolean cancelled = false;
    // cancel leading tasks that are not applicable for the state
    Iterator<SgTask> iterator = queue.iterator();
    while (iterator.hasNext()) {
      SgTask task = iterator.next();
      if (task.isApplicableFor(state)) {
        log(task, "kept");
        break;
      } else {
        iterator.remove();
        task.setState(SgTaskState.CANCELLED);
        task.setCompleted(true);
        log(task, "cancelled");
        cancelled = true;
      }
    }
    return cancelled;
  }

  @Override
  public void refresh() {
    stateLock.readLock().lock();
    try {
      if (state != State.RUNNING) {
        return;
      }

      synchronized (this) {
        for (SgTaskScope scope : snapshots.keySet()) {
          try {
            schedule(scope, taskFactoryService.getBootstrapTaskName(), REFRESH_BOOTSTRAP);
          } catch (SgException e) {
            log(e);
          }
        }
      }
    } finally {
      stateLock.readLock().unlock();
    }
  }

  public SgTask bootstrap(SgTaskScope scope, Serializable parameters) {
    return bootstrap(scope, -1, parameters);
  }

  /**
   * Returns null when scheduling throws SgException or when the bootstrap task name is unknown,
   * logging instead of propagating.
   */
  public SgTask bootstrap(SgTaskScope scope, long timeToRun, Serializable parameters) {
    try {
      return schedule(scope, taskFactoryService.getBootstrapTaskName(), timeToRun, parameters);
    } catch (SgException e) {
      logS(scope, "failed to schedule bootstrap task");
      log(e);
      return null;
    }
  }

  /**
   * A timed task, or any task on an empty queue, is appended and the list is sorted in reverse of
   * the tasks' natural order. Otherwise the queue is rebuilt: untimed tasks keep their order, a
   * bootstrap goes in front of them, any other new task goes after them, and timed tasks follow.
   * Example: [A(-1), T(5000), B(-1)] plus untimed C gives [A, B, C, T]; plus bootstrap X it gives
   * [X, A, B, T].
   */
  private Queue<SgTask> addTaskToQueue(Queue<SgTask> queue, SgTask newTask) {
    if (newTask.getTimeToRun() >= 0 || queue.isEmpty()) {
      queue.add(newTask);
      Collections.sort((LinkedList<SgTask>) queue, Collections.reverseOrder());
      return queue;
    }
    Queue<SgTask> newQueue = new LinkedList<>();
    Queue<SgTask> dependsOn = new LinkedList<>();
    if (isBootstrap(newTask)) {
      newQueue.add(newTask);
    }
    // Drains the old queue, splitting untimed from timed tasks while keeping each group's order.
    while (!queue.isEmpty()) {
      if (queue.peek().getTimeToRun() < 0) {
        newQueue.add(queue.poll());
      } else {
        dependsOn.add(queue.poll());
      }
    }
    if (!isBootstrap(newTask)) {
      newQueue.add(newTask);
    }
    newQueue.addAll(dependsOn);
    return newQueue;
  }

  /**
   * Calls ensureSchedulerIsRunning, so callers must hold the read lock exactly once.
   */
  private Queue<SgTask> getQueue(SgTaskScope scope) {
    ensureSchedulerIsRunning();

    if (!queues.containsKey(scope)) {
      queues.put(scope, new LinkedList<SgTask>());
    }

    return queues.get(scope);
  }

  /**
   * Releases the caller's read lock and takes the write lock, because a ReentrantReadWriteLock
   * cannot upgrade in place; the caller must therefore hold exactly one read hold. The read lock
   * is taken again before the write lock is released, so the caller's finally still has a hold to
   * release.
   */
  private void ensureSchedulerIsRunning() {
    if (state != State.NOT_RUNNING) {
      return;
    }

    log.info("starting scheduler threads");
    stateLock.readLock().unlock();
    stateLock.writeLock().lock();
    try {
      // Other entry points need the read lock, so they wait until the threads and subscriptions
      // below exist.
      state = State.RUNNING;

      Thread thread = new Thread(this);
      thread.setDaemon(true);
      thread.setName("sg-scheduler");
      thread.start();

      // start thread to calculate and publish snapshots
      Thread snapshotPublisherThread = new Thread(snapshotPublisher);
      snapshotPublisherThread.setDaemon(true);
      snapshotPublisherThread.setName("sg-publisher");
      snapshotPublisherThread.start();

      // Subscription ids are kept so shutdown can unsubscribe each one.
      subscriberIds.add(topicService.subscribe(SgClusterMessage.REQUEST_SNAPSHOT, this));
      subscriberIds.add(topicService.subscribe(SgClusterMessage.RELEASE_QUEUE, this));
      subscriberIds.add(topicService.subscribe(SgClusterMessage.SCHEDULE_TASK, this));
      subscriberIds.add(topicService.subscribe(SgClusterMessage.CANCEL_TASK, this));
      stateLock.readLock().lock();
    } finally {
      stateLock.writeLock().unlock();
    }
  }


  /**
   * Ignored unless RUNNING; otherwise rebuilds and pushes the scope's snapshot under the monitor.
   */
  public void statusChanged(SgTaskScope scope) {
    stateLock.readLock().lock();
    try {
      if (state != State.RUNNING) {
        return;
      }

      internalStatusChanged(scope);
    } finally {
      stateLock.readLock().unlock();
    }
  }

  /**
   * Keeps the previous data, because updateSnapshot gets null and only sets data when given some,
   * so only the task lists are refreshed. Parents are notified only when parent updates are on and
   * the factory asks for it for this scope's data.
   */
  final synchronized void internalStatusChanged(SgTaskScope scope) {
    SgTaskSchedulerSnapshot.Builder builder = SgTaskSchedulerSnapshot.builder();
    builder.fromSnapshot(snapshots.get(scope))
        .setScope(scope);

    updateSnapshot(scope, null, builder);
    snapshots.put(scope, builder.build());

    pushSnapshot(
            scope,
            isUpdateParentScopes && taskFactoryService.publishParentOnChildChanges(scope, snapshots.get(scope).getData()),
            false
            );
  }

  /**
   * Does nothing when the data equals the previous snapshot's data. The data must be non-null,
   * since equals is called on it. The parent is notified when either the new or the old data asks
   * for it, so a change away from data that wanted parent updates still reaches the parent.
   */
  public void dataChanged(SgTaskScope scope, Serializable data) {
    stateLock.readLock().lock();
    try {
      if (state != State.RUNNING) {
        return;
      }

      synchronized (this) {
        SgTaskSchedulerSnapshot prevSnapshot = snapshots.get(scope);
        if (prevSnapshot == null || !data.equals(prevSnapshot.getData())) {
          SgTaskSchedulerSnapshot.Builder builder = SgTaskSchedulerSnapshot.builder();
          builder.fromSnapshot(prevSnapshot)
              .setScope(scope);

          updateSnapshot(scope, data, builder);
          snapshots.put(scope, builder.build());
          pushSnapshot(
            scope,
            isUpdateParentScopes && (
                taskFactoryService.publishParentOnChildChanges(scope, data)
                ||
                (prevSnapshot != null && taskFactoryService.publishParentOnChildChanges(scope, prevSnapshot.getData()))
            ), //only the parent needs to be notified
            false
          );
        }
      }
    } finally {
      stateLock.readLock().unlock();
    }
  }

  /**
   * Builds the pending list from the running task, if it is still PENDING, followed by the queue
   * in order. A running task in a cancel or shutdown state is reported as CANCELLED once completed
   * and as CANCELLING before that. Data is set only when non-null.
   */
  private SgTaskSchedulerSnapshot.Builder updateSnapshot(SgTaskScope scope, Serializable data, SgTaskSchedulerSnapshot.Builder builder) {
    SgTask runningTask = running.get(scope);

    Collection<SgTaskStatus> pendingStatuses = new ArrayList<>();

    SgTaskStatus runningStatus;
    if (runningTask != null && runningTask.getState() == SgTaskState.PENDING) {
      // a running task that is still pending is reported among the pending statuses
      pendingStatuses.add(runningTask.getStatus());
      runningStatus = null;
    } else {
      runningStatus = runningTask != null ? runningTask.getStatus() : null;
    }

    if (queues.containsKey(scope)) {
      for (SgTask pendingTask : queues.get(scope)) {
        pendingStatuses.add(pendingTask.getStatus());
      }
    }

    if (runningStatus != null) {
      SgTaskState state = runningTask.getState();
      if (state == SgTaskState.CANCELLED || state == SgTaskState.AUTO_CANCELLED || state == SgTaskState.SHUTDOWN) {
        if (runningTask.isCompleted()) {
          runningStatus = SgTaskStatus.builder()
            .fromStatus(runningStatus)
            .setState(SgTaskState.CANCELLED)
            .build();
        } else {
          runningStatus = SgTaskStatus.builder()
            .fromStatus(runningStatus)
            .setState(SgTaskState.CANCELLING)
            .build();
        }
      }
    }

    builder.setPending(pendingStatuses.toArray(new SgTaskStatus[pendingStatuses.size()]));

    if (runningStatus != null) {
      builder.setTask(runningStatus);
    }

    if (data != null) {
      builder.setData(data);
    }

    return builder;
  }

  @Override
  @SneakyThrows
  public BlockingQueue obtainQueue(SgTaskScope scope) {
    stateLock.readLock().lock();
    try {
      state.assumeRunning();

      LinkedBlockingQueue<SgTaskSchedulerSnapshot> pollQueue = new LinkedBlockingQueue<>();
      synchronized (this) {
        // started here, while the read lock is held once, since the bootstrap below takes it again
        ensureSchedulerIsRunning();
        if (!pollQueues.containsKey(scope)) {
          pollQueues.put(scope, new HashMap<Object, LinkedBlockingQueue<SgTaskSchedulerSnapshot>>());
        }

        if (pollQueues.get(scope).containsKey(Thread.currentThread())) {
          throw new SgException("poll queue already obtained by this thread for repository (" + scope + ")");
        }

        // Registered before the bootstrap and push so the first snapshot can reach this queue.
        pollQueues.get(scope).put(Thread.currentThread(), pollQueue);
        bootstrap(scope, QUEUE_LOAD_BOOTSTRAP);// load the queue of this scope
        pushSnapshot(scope, Thread.currentThread());

        return pollQueue;
      }
    } finally {
      stateLock.readLock().unlock();
    }
  }

  @Override
  public synchronized void releaseQueue(SgTaskScope scope) {
    Map<Object, LinkedBlockingQueue<SgTaskSchedulerSnapshot>> scopeQueues = pollQueues.get(scope);
    if (scopeQueues == null) {
      return;
    }

    scopeQueues.remove(Thread.currentThread());
    if (scopeQueues.isEmpty()) {
      pollQueues.remove(scope);
    }

    releaseTimes.put(scope, System.currentTimeMillis());
  }

  /**
   * Pushes to the scope itself and, when asked, to parent scopes that include it or child scopes
   * it includes. Both local poll-queue scopes and remote scopes are checked. Local ones go to all
   * their poll queues, remote ones through the topic service. Example: a change in scope C with
   * applyForParents pushes C and any listened scope P where P.includes(C).
   */
  private void pushSnapshot(SgTaskScope scope, boolean applyForParents, final boolean applyForChildren) {
    for (SgTaskScope _childScope : pollQueues.keySet()) {
      if (scope.equals(_childScope) || (applyForParents && _childScope.includes(scope)) || (applyForChildren && scope.includes(_childScope))) {
        pushSnapshot(_childScope, ALL_QUEUES);
      }
    }
    for (SgTaskScope _childScope : remoteScopes.keySet()) {
      if (scope.equals(_childScope) || (applyForParents && _childScope.includes(scope)) || (applyForChildren && scope.includes(_childScope))) {
        pushSnapshot(_childScope, topicService);
      }
    }
  }

  private void pushSnapshot(SgTaskScope scope, Object listener) {
    snapshotPublisher.publish(scope, listener);
  }

  /**
   * Adds child views only for a scope the factory says has children. A child is included only if
   * it is a different tracked scope with a task, data and a non-null view, keyed by the child's
   * toString. When no child qualifies, the same snapshot object is returned.
   */
  final SgTaskSchedulerSnapshot populateChildren(SgTaskSchedulerSnapshot snapshot) {
    SgTaskScope scope = snapshot.getScope();
    if (!taskFactoryService.hasChildren(scope, snapshot.getData())) {
      return snapshot;
    }
    Map<String, SgTaskSchedulerSnapshot> viewChildren = new HashMap<>();
    for (SgTaskScope childScope : snapshots.keySet()) {
      if (!childScope.equals(scope) && scope.includes(childScope)) {
        SgTaskSchedulerSnapshot childSnapshot = snapshots.get(childScope);
        //a child usually means something only once it has state
        if (childSnapshot != null && childSnapshot.getTask() != null && childSnapshot.getData() != null) {
          Serializable childView = taskFactoryService.getChildView(childScope, childSnapshot.getData());
          if (childView != null) {
            SgTaskSchedulerSnapshot.Builder viewChild = SgTaskSchedulerSnapshot.builder()
              .fromSnapshot(childSnapshot)
              .setData(childView);
            viewChildren.put(childScope.toString(), viewChild.build());
          }
        }
      }
    }

    if (viewChildren.isEmpty()) {
      return snapshot;
    }

    return SgTaskSchedulerSnapshot.builder()
      .fromSnapshot(snapshot)
      .setChildren(viewChildren)
      .build();
  }

  /**
   * Returns shutdownMonitor, which run() notifies after every executor has ended or timed out.
   * Every tracked snapshot is marked shutdown and pushed, subscriptions are dropped, queued tasks
   * are cancelled and running tasks get the SHUTDOWN state. Only tasks not yet started are
   * removed; the rest keep run() looping until the running map empties.
   */
  public Object shutdown() {
    // switching to SHUTTING_DOWN so that newly scheduled tasks get rejected
    stateLock.readLock().lock();
    try {
      state = State.SHUTTING_DOWN;
    } finally {
      stateLock.readLock().unlock();
    }

    synchronized (this) {
      for (SgTaskScope scope : snapshots.keySet()) {
        SgTaskSchedulerSnapshot prevSnapshot = snapshots.get(scope);
        SgTaskSchedulerSnapshot newSnapshot = SgTaskSchedulerSnapshot.builder()
            .fromSnapshot(prevSnapshot)
            .setShutdown(true)
            .build();
        snapshots.put(scope, newSnapshot);
        pushSnapshot(scope, false, false);
      }
      for (String subscriberId : subscriberIds) {
        if (subscriberId != null) {
          topicService.unsubscribe(subscriberId);
        }
      }
      subscriberIds.clear();
      for (SgTaskScope scope : queues.keySet()) {
        cancelScheduledTasks(null, queues.get(scope));
      }
      // Iterates a copy of the keys because unstarted tasks are removed from running inside the
      // loop.
      for (SgTaskScope scope : new HashSet<>(running.keySet())) {
        SgTask runningTask = running.get(scope);
        runningTask.setState(SgTaskState.SHUTDOWN);
        //queue and running map must be synchronized, multi-thread
        //every operation on the queue and running containers takes their object lock
        if (!runningTask.isStarted()) {
          // a task that has not started yet is removed from the executor queue
          getExecutorForTask(scope, runningTask.getName()).remove(new TaskWrapper(this, runningTask));
          runningTask.setCompleted(true);
          running.remove(scope);
        }
      }
      // Wakes run() so it can see SHUTTING_DOWN and exit once no task is running.
      notify();
      return shutdownMonitor;
    }
  }

  public boolean isShutdown() {
    stateLock.readLock().lock();
    try {
      return state == State.SHUTDOWN;
    } finally {
      stateLock.readLock().unlock();
    }
  }

  @Override
  public void run() {
    while (true) {
      log("waked up on changes in queues");
      stateLock.readLock().lock();
      try {
        if (state == State.SHUTTING_DOWN) {
          synchronized (this) {
            if (running.isEmpty()) {
              log("could shut down now, exiting");
              break; //if conditions == true, exit while(true)
            }
          }
        }
      } finally {
        stateLock.readLock().unlock();
      }

      Set<SgTask> tasksToExecute = new HashSet<>();

      long currentTime = System.currentTimeMillis();
      long nextTaskSleep = Long.MAX_VALUE;
      synchronized (this) {
        for (SgTaskScope scope : queues.keySet()) {
          if (running.containsKey(scope)) {
            // skip if a task is running for this scope
            continue;
          }

          Queue<SgTask> queue = queues.get(scope);
          SgTask task = queue.peek();
          if (task == null) {
            // treat as a normal situation, do not log
            continue;
          }

          // Untimed tasks (-1) are due at once; a timed head keeps every later entry of its scope
          // waiting.
          if (task.getTimeToRun() < 0 || task.getTimeToRun() - currentTime <= 0) {
            queues.get(scope).poll();
            tasksToExecute.add(task);
          } else {
            nextTaskSleep = Math.min(nextTaskSleep, task.getTimeToRun() - currentTime);
          }
        }

        for (SgTask task : tasksToExecute) {
          // The task was already polled, so the walk covers the whole remaining queue and drops
          // every entry the task should cancel.
          cancelScheduledTasks(task, queues.get(task.getScope()));
          running.put(task.getScope(), task);
          // Entered in running before publishing, so the snapshot shows it as the scope's task.
          internalStatusChanged(task.getScope());

          log(task, "executing");
          getExecutorForTask(task.getScope(), task.getName()).execute(new TaskWrapper(this, task));
        }

        try {
          if (state == State.SHUTTING_DOWN && running.isEmpty()) {
            // shutdown() may have notified after the check at the top and before this hold
            continue;
          }
          if (nextTaskSleep != Long.MAX_VALUE) {
            log("will sleep for %sms", nextTaskSleep);
            wait(nextTaskSleep);
          } else {
            log("will sleep until queues change");
            wait();
          }
        } catch (InterruptedException e) {
          log(e);
        }
      }
    }

    // After the loop, the publisher is stopped, maps are cleared, executors are shut down and the
    // state becomes SHUTDOWN. Then each executor is awaited before shutdownMonitor is notified.
    snapshotPublisher.shutdown();

    synchronized (this) {
      snapshots.clear();
      pollQueues.clear();
      releaseTimes.clear();
      remoteScopes.clear();
    }

    // Executors are collected under their own lock but awaited outside it, so setExecutorPoolSize
    // is not blocked during the wait.
    List<ThreadPoolExecutor> executorsToShutdown = new ArrayList<>();
    synchronized (executors) {
      for (String name : executors.keySet()) {
        executors.get(name).shutdown();
        executorsToShutdown.add(executors.get(name));
      }
    }

    stateLock.readLock().lock();
    try {
      state = State.SHUTDOWN;
    } finally {
      stateLock.readLock().unlock();
    }

    try {
      log.info("waiting for all task to shut down");
      for (ThreadPoolExecutor executor : executorsToShutdown) {
        // The waits run one after another, so the total can reach 20 s times the number of
        // executors.
        executor.awaitTermination(SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS);
      }
    } catch (InterruptedException e) {
      log.info(e.getMessage(), e);
    }
    log.info("all tasks have been shut down or timeout occurred");
    // Wakes any thread waiting on the object that shutdown() returned.
    synchronized (shutdownMonitor) {
      shutdownMonitor.notifyAll();
    }
  }

  @Override
  public void cleanup() {
    stateLock.readLock().lock();
    try {
      if (state != State.RUNNING) {
        log("no cleanup (%s)", state);
        return;
      }

      synchronized (this) {
        // Iterates copies of the key sets because entries are removed while looping.
        for (SgTaskScope scope : new HashSet<>(queues.keySet())) {
          cleanup(scope);
        }

        long now = System.currentTimeMillis();
        for (SgTaskScope scope : new HashSet<>(remoteScopes.keySet())) {
          long obtained = remoteScopes.get(scope);
          if (now - obtained > REMOTE_QUEUE_TTL) {
            remoteScopes.remove(scope);
            logS(scope, "remote scope expired, not tracked");
          }
        }
      }
    } finally {
      stateLock.readLock().unlock();
    }
  }

  /**
   * Removes the queue, snapshot and release time together. The scope stays while it has tasks, or
   * while its snapshot has listeners or the factory keeps it. A scope with no snapshot is dropped
   * as soon as it is idle.
   */
  private void cleanup(SgTaskScope scope) {
    SgTaskSchedulerSnapshot snapshot = snapshots.get(scope);

    // A scope whose queue was made without a snapshot, e.g. by a cancel, has nothing to keep.
    if (!isIdle(scope) || snapshot != null && (hasListeners(scope, snapshot) || isInteresting(snapshot))) {
      // not dropped from tracking while it has pending or running tasks
      return;
    }

    queues.remove(scope);
    snapshots.remove(scope);
    releaseTimes.remove(scope);

    logS(scope, "not tracked (%s)", taskFactoryService.toString(scope, snapshot != null ? snapshot.getData() : null));
  }

  private boolean isInteresting(SgTaskSchedulerSnapshot snapshot) {
    return taskFactoryService.keepIdleSnapshot(snapshot.getScope(), snapshot.getData());
  }

  /**
   * Looks for a poll queue, a remote request or a release under QUEUE_TTL on the scope, then on
   * each parent. It climbs to parents only when the factory wants parent updates for the
   * snapshot's data, checked once for the starting scope. Example: child C with such data and a
   * parent P holding a poll queue gives true; without such data only C itself is checked.
   */
  private boolean hasListeners(SgTaskScope scope, SgTaskSchedulerSnapshot snapshot) {
    boolean applicable = true;
    while (scope != null) {
      if (pollQueues.containsKey(scope) || remoteScopes.containsKey(scope)) {
        return true;
      }

      long now = System.currentTimeMillis();
      Long releaseTime = releaseTimes.get(scope);
      if (releaseTime != null && now - releaseTime < QUEUE_TTL) {
        return true;
      }
      if (applicable && !taskFactoryService.publishParentOnChildChanges(scope, snapshot.getData())) {
        return false;
      }
      applicable = false;
      scope = scope.parent();
    }
    return false;
  }

  /**
   * Handles the four subscribed topics; null messages and other topics are ignored.
   */
  public void onMessage(@NotNull MessageEvent event) {
    if (event.getMessage() == null) {
      return;
    }

    if (SgClusterMessage.REQUEST_SNAPSHOT.equals(event.getTopic())) {
      SgTaskScope scope = ((SgRequestSnapshotMessage) event.getMessage()).getScope();
      logS(scope, "remote snapshot request");

      synchronized (this) {
        // The time is refreshed on each request, restarting the REMOTE_QUEUE_TTL countdown.
        remoteScopes.put(scope, System.currentTimeMillis());
        // The queue-load bootstrap is rejected if the scope is already tracked, so repeated
        // requests only republish.
        bootstrap(scope, QUEUE_LOAD_BOOTSTRAP);// load the queue of this scope
        pushSnapshot(scope, topicService);
      }
    } else if (SgClusterMessage.RELEASE_QUEUE.equals(event.getTopic())) {
      // Release messages are read with the snapshot-request message type to get the scope.
      SgTaskScope scope = ((SgRequestSnapshotMessage) event.getMessage()).getScope();
      logS(scope, "remote scope release");

      synchronized (this) {
        remoteScopes.remove(scope);
      }
    } else if (SgClusterMessage.CANCEL_TASK.equals(event.getTopic())) {
      SgCancelTaskMessage message = (SgCancelTaskMessage) event.getMessage();
      String replyTo = event.getSource().getId();

      logS(message.getScope(), "remote request to cancel task received, source: " + replyTo + ", task id: " + message.getTaskId());
      try {
        // A non-negative id is reported as a successful cancellation; -1 is sent back as
        // unsuccessful with no error text.
        long cancelledId = cancelTask(message.getScope(), message.getTaskId());
        logS(message.getScope(), "task cancelled, id: " + cancelledId);
        topicService.publish(SgClusterMessage.TASK_CANCELLED,
            new SgTaskCancelledMessage(message.getTaskId(), cancelledId >= 0, null, replyTo));
      } catch (SgException e) {
        logS(message.getScope(), "task cancellation failed");
        logS(message.getScope(), e.getMessage());

        topicService.publish(SgClusterMessage.TASK_CANCELLED,
            new SgTaskCancelledMessage(message.getTaskId(), false, e.getMessage(), replyTo));
      }
    } else if (SgClusterMessage.SCHEDULE_TASK.equals(event.getTopic())) {
      SgScheduleTaskMessage message = (SgScheduleTaskMessage) event.getMessage();
      String replyTo = event.getSource().getId();

      long messageId = message.getMessageId();
      Serializable parameters = message.getParameters();

      logS(message.getScope(), "remote request to schedule task received, source: " + replyTo + ", message id: " + messageId);
      try {
        // set up proxy console
        if (parameters instanceof SgPushTaskParameters) {
          ((SgPushTaskParameters) parameters).setConsole(new SgProxyConsole(topicService, replyTo, messageId));
        }

        // Scheduled as an untimed task, so it queues behind earlier untimed work.
        SgTask task = schedule(message.getScope(), message.getTaskName(), -1, parameters);
        if (task != null) {
          logS(message.getScope(), "task scheduled on remote request: " + message.getTaskName());

          // A rejected task is still non-null and is reported here with its id. This reply goes
          // out before the start and completion callbacks are registered, and each callback
          // publishes to the same requester.
          topicService.publish(SgClusterMessage.TASK_SCHEDULED, new SgTaskScheduledMessage(task.getId(), null, replyTo, messageId));
          task.onStarted(() -> {
            topicService.publish(SgClusterMessage.TASK_STARTED,
                new SgTaskCompletedMessage(task.getId(), task.getState(), task.getStatus(), replyTo));
          });
          task.onCompletion(() -> {
            topicService.publish(SgClusterMessage.TASK_COMPLETED,
                new SgTaskCompletedMessage(task.getId(), task.getState(), task.getStatus(), replyTo));
          });
        } else {
          logS(message.getScope(), "task not scheduled (null): " + message.getTaskName());
          topicService.publish(SgClusterMessage.TASK_SCHEDULED,
            new SgTaskScheduledMessage(-1, new SgException("Task '" + message.getTaskName() + "' was not scheduled"), replyTo, messageId));
        }
      } catch (SgException e) {
        log.error(e.getMessage(), e);
        topicService.publish(SgClusterMessage.TASK_SCHEDULED, new SgTaskScheduledMessage(-1, e, replyTo, messageId));
      }
    }
  }

  /**
   * Tags each line with the scope, the task name and the task hash code modulo 1000, padded to
   * three digits, to tell tasks of the same name apart.
   */
  private void log(SgTask task, String message, Object... args) {
    if (log.isInfoEnabled()) {
      log.info(SgTextUtil.formatString("[%s][%s-%03d] %s",
        task.getScope(), task.getName(), task.hashCode() % 1000, SgTextUtil.formatString(message, args)));
    }
  }

  final void logS(SgTaskScope scope, String message, Object... args) {
    if (log.isInfoEnabled()) {
      log.info(SgTextUtil.formatString("[%s] %s", scope, SgTextUtil.formatString(message, args)));
    }
  }

  private void log(String message, Object... args) {
    if (log.isInfoEnabled()) {
      log.info(SgTextUtil.formatString(message, args));
    }
  }

  private void log(Throwable e) {
    if (log.isInfoEnabled()) {
      log.info(e.getMessage(), e);
    }
  }

  private boolean isBootstrap(SgTask task) {
    return task != null && taskFactoryService.getBootstrapTaskName().equals(task.getName());
  }

  /**
   * Walks the cause chain recursively and returns true when any exception in it is one of the
   * three listed types. A null exception, or the end of the chain, gives false.
   */
  static boolean isCancelException(Throwable exception, Set visited) {
    visited = visited == null ? new HashSet() : visited;
    return exception == null ? false : exception instanceof a || exception instanceof SVNCancelException || exception instanceof e || (!visited.contains(exception) && isCancelException(exception.getCause(), visited));
  }

}

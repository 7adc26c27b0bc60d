/*
 * Base class for scheduled tasks. Each instance takes the next id from a counter shared by all
 * tasks and keeps its status as an SgTaskStatus that is rebuilt and swapped under the scheduler's
 * monitor on every change. Subclasses supply run, postRun, rollback and error formatting, and call
 * checkCancelled to stop cooperatively. Every status change notifies the scheduler and wakes
 * threads in waitForCompletion, whose final phase waits on the flag set by setCompleted. Start and
 * completion hooks registered after the event has already happened run at once on the caller's
 * thread.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.util.SgTextUtil;
import org.tmatesoft.translator.m.a_2;
import org.tmatesoft.translator.util.a;

public abstract class SgTask implements Comparable<SgTask>, ISgTask, a_2 {
  private final String name;
  private final SgTaskScope scope;
  private final long id;
  private final long timeToRun;
  private final Serializable parameters;

  private final SgTaskScheduler scheduler;

  /**
   * Replaced whole, never edited in place; both reads and writes go through the scheduler's
   * monitor.
   */
  private volatile SgTaskStatus status;

  private Logger logger;

  private volatile boolean isCompleted;
  private volatile boolean isStarted;
  private volatile boolean needsRollback;
  private volatile boolean cancelExceptionWasThrown;

  /**
   * Starts at 0 and is incremented before use, so the first task gets id 1.
   */
  private static final AtomicLong taskCounter = new AtomicLong(0);

  private Runnable onCompletion;
  private Runnable onStarted;

  protected SgTask(SgTaskScheduler taskScheduler, String taskName, SgTaskScope scope, long timeToRun, Serializable parameters) {
    this.name = taskName;
    this.scope = scope;
    this.id = taskCounter.incrementAndGet();
    // The completion time stays -1 until updateStatus reaches a final state and stamps the current
    // time.
    this.status = SgTaskStatus.builder()
      .setId(id)
      .setState(SgTaskState.CREATED)
      .setName(getName())
      .setCancellable(true)
      .setCompleted(-1)
      .setScheduled(timeToRun)
      .build();
    this.parameters = parameters;
    this.timeToRun = timeToRun;
    this.scheduler = taskScheduler;
  }

  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  public Logger getLogger() {
    return logger;
  }

  public long getId() {
    return this.id;
  }

  protected Serializable getParameters() {
    return parameters;
  }

  public long getTimeToRun() { return timeToRun; }

  public SgTaskScope getScope() {
    return scope;
  }

  /**
   * Defaults: accept any parameters, always runnable, and always yield to another task; subclasses
   * override these.
   */
  public boolean isApplicableFor(Serializable newParameters) {
    return true;
  }

  public boolean isRunnable() {
    return true;
  }

  public boolean shouldCancel(SgTask anotherTask) {
    return true;
  }

  protected void schedule(String taskName) {
    schedule(taskName, -1L);
  }

  /**
   * Queues a follow-up task in the same scope with null parameters, but only once this task is in
   * a final state other than SHUTDOWN, so a shut-down task schedules nothing.
   */
  protected void schedule(String taskName, long interval) {
    if(getState().isFinal() && getState() != SgTaskState.SHUTDOWN) {
      scheduler.schedule(getScope(), taskName, interval, null);
    }
  }

  public abstract void run(Serializable parameters);
  public abstract void postRun(Serializable parameters);
  public abstract void rollback(Serializable parameters);

  /**
   * Throws at most once per task: after the first throw, later calls return silently even though
   * the state is still cancelled.
   */
  public synchronized void checkCancelled() {
    if(cancelExceptionWasThrown) {
      return;
    }

    SgTaskState state = status.getState();

    if(state == SgTaskState.CANCELLED ||
        state == SgTaskState.AUTO_CANCELLED ||
        state == SgTaskState.SHUTDOWN) {
      cancelExceptionWasThrown = true;
      throw new a("task cancelled");
    }
  }

  public String getName() {
    return name;
  }

  public void setState(SgTaskState state) {
    setState(state, null);
  }

  public SgTaskState getState() {
    // Reads under the same lock that updateStatus writes under.
    synchronized(scheduler) {
      return status.getState();
    }
  }

  public void setState(SgTaskState state, String message) {
      updateStatus(state, message, -1);
  }

  public void setMessage(String message, Object ... params) {
    updateStatus(null, message, -1, params);
  }

  protected void setProgressMessage(String message, int percentage, Object ... params) {
    updateStatus(null, message, percentage, params);
  }

  /**
   * A null state keeps the current state and changes only the message and percentage; every call
   * resets the percentage to -1 unless one is given.
   */
  private void updateStatus(final SgTaskState state, final String message, final int percentage, final Object ... params) {
    final boolean suppress;

    synchronized(scheduler) {
      // Final states are sticky: once one is reached, only SHUTDOWN can still overwrite it, and
      // every other update is dropped.
      if(state != SgTaskState.SHUTDOWN && status.getState().isFinal()) {
        return;
      }

      // Moving from CREATED straight to REJECTED updates the status without notifying the
      // scheduler.
      suppress = getState() == SgTaskState.CREATED && state == SgTaskState.REJECTED;

      SgTaskStatus.Builder statusBuilder = SgTaskStatus.builder().fromStatus(status);

      final String messageToUse;

      // Only FAILED messages pass through the subclass formatter; other messages are formatted
      // with the given parameters as they are.
      if(state == SgTaskState.FAILED && message != null) {
        messageToUse = formatErrorMessage(message);
      } else {
        messageToUse = message;
      }

      statusBuilder.setMessage(SgTextUtil.formatString(messageToUse, params));

      if(state != null) {
        statusBuilder.setState(state);

        if(state.isFinal()) {
          statusBuilder.setCompleted(System.currentTimeMillis());
        }

        statusBuilder.setCancellable(isCancellable(state));
      }

      statusBuilder.setPercentage(percentage);

      status = statusBuilder.build();
    }

    // The scheduler is notified after the lock is released, then waiters are woken so the PENDING
    // loop in waitForCompletion rechecks the state.
    if(!suppress) {
      scheduler.statusChanged(getScope());
    }

    synchronized(this) {
      this.notifyAll();
    }
  }

  /**
   * Formats the error message of a failed task
   * (i.e for translation process with nested exceptions).
   */
  protected abstract String formatErrorMessage(String messageToFormat);

  /**
   * With a positive timeout, first waits for the task to leave PENDING; if it is still PENDING
   * after that time, the task is cancelled and TIMEOUT returned. For example, with msTimeout 5000
   * and the task pending for 5 s, the method cancels it. Otherwise, or with a timeout of zero or
   * less, it waits with no limit until setCompleted(true).
   */
  @SneakyThrows
  public SgTaskState waitForCompletion(long msTimeout) {
    if(msTimeout > 0) {
      long now = System.currentTimeMillis();

      while(getState() == SgTaskState.PENDING) {
        synchronized(this) {
          try { this.wait(msTimeout); } catch(InterruptedException ignored) { }
        }

        // Any status change wakes the wait early, so the elapsed time is measured from the start
        // rather than per wait.
        if(System.currentTimeMillis() - now >= msTimeout) {
          break;
        }
      }

      if(getState() == SgTaskState.PENDING) {
        scheduler.cancelTask(getScope(), getId());

        return SgTaskState.TIMEOUT;
      }
    }

    synchronized(this) {
      while(!isCompleted) {
        // Interrupts are ignored in the PENDING phase but become an SgException here.
        try { this.wait(); } catch(InterruptedException e) {
          throw new SgException("Operation was interrupted");
        }
      }
    }

    return getState();
  }

  @Override
  public int compareTo(@NotNull SgTask another) {
    if(another == this) {
      return 0;
    }

    // order by timeToRun
    return -Long.compare(timeToRun, another.timeToRun);
  }

  @Override
  public SgTaskStatus getStatus() {
    synchronized(scheduler) {
      return this.status;
    }
  }

  public void setNeedsRollback(boolean needsRollback) {
    this.needsRollback = needsRollback;
  }

  public boolean needsRollback() {
    return needsRollback;
  }

  public boolean isStarted() {
    return isStarted;
  }

  /**
   * The hook runs outside the lock on every setStarted(true) call, not only on the first.
   */
  public void setStarted(boolean started) {
    boolean runOnStarted;

    synchronized(this) {
      this.isStarted = started;
      runOnStarted = started && onStarted != null;
    }

    if(runOnStarted) {
      onStarted.run();
    }
  }

  /**
   * Setting the flag to false is allowed and re-arms the hook for the next true; notifyAll
   * releases threads blocked in waitForCompletion.
   */
  public void setCompleted(boolean completed) {
    final boolean runOnCompletion;

    synchronized(this) {
      // only run the completion hook when becoming completed
      runOnCompletion = completed && !this.isCompleted;
      this.isCompleted = completed;
      this.notifyAll();
    }

    if(runOnCompletion && this.onCompletion != null) {
      onCompletion.run();
    }

  }

  public boolean isCompleted() {
    return isCompleted;
  }

  public boolean isCancellable() {
    return isCancellable(getState());
  }

  /**
   * Final states and CANCELLING are never cancellable.
   */
  private static boolean isCancellable(SgTaskState state) {
    return !state.isFinal() && state != SgTaskState.CANCELLING;
  }

  protected SgTaskScheduler getScheduler() {
    return scheduler;
  }

  /**
   * Stores the hook only while the task is not yet completed, replacing any earlier one; if the
   * task is already completed it runs immediately instead. onStarted below follows the same
   * pattern.
   */
  public void onCompletion(Runnable onCompletion) {
    boolean isCompleted;

    synchronized(this) {
      isCompleted = this.isCompleted;

      if(!isCompleted) {
        this.onCompletion = onCompletion;
      }
    }

    if(isCompleted) {
      onCompletion.run();
    }
  }

  public void onStarted(Runnable onStarted) {
    boolean isStarted;

    synchronized(this) {
      isStarted = this.isStarted;

      if(!isStarted) {
        this.onStarted = onStarted;
      }
    }

    if(isStarted) {
      onStarted.run();
    }
  }
}

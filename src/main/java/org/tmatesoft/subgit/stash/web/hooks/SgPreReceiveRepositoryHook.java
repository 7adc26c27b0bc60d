/*
 * Bridges Bitbucket hook calls and repository, project and pull-request events to the SubGit task
 * scheduler, turning each one into a scheduled "push", "uninstall" or "repositoryMoved" task for
 * the affected mirror scope. Ref changes become ref deltas through getRefDeltas, are packed into
 * SgPushTaskParameters with per-stage commands, and go to runPushTask. runPushTask skips inactive
 * mirrors and maps the final task state to a log line or an SgException. Only the pre-receive path
 * waits with a timeout and writes to the user's hook streams; event listeners use a dummy console
 * and mostly log failures. Merge and deletion requests are cancelled when their task fails.
 */
package org.tmatesoft.subgit.stash.web.hooks;

import com.a.a.a.b.k;
import com.a.a.a.c.af;
import com.a.a.a.d.N;
import com.a.a.a.d.U;
import com.atlassian.bitbucket.event.project.ProjectDeletionRequestedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestMergedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryDeletionRequestedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryModifiedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryRefsChangedEvent;
import com.atlassian.bitbucket.hook.HookResponse;
import com.atlassian.bitbucket.hook.PreReceiveHook;
import com.atlassian.bitbucket.i18n.KeyedMessage;
import com.atlassian.bitbucket.pull.PullRequestRef;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.RefChangeType;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.scm.git.event.GitPullRequestMergeRequestedEvent;
import com.atlassian.event.api.EventListener;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;
import org.apache.commons.io.output.WriterOutputStream;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.ISgConsole;
import org.tmatesoft.subgit.stash.mirror.scheduler.ISgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskSchedulerService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTsConsole;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.tasks.SgPushTaskParameters;
import org.tmatesoft.subgit.stash.mirror.tasks.SgUninstallTaskParameters;
import org.tmatesoft.subgit.stash.mirror.util.SgFileUtil;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.subgit.stash.mirror.util.SgTextUtil;
import org.tmatesoft.subgit.stash.web.SgRefChange;
import org.tmatesoft.translator.e.i;
import org.tmatesoft.translator.logging.SubgitLogger;
import org.tmatesoft.translator.k.n;
import org.tmatesoft.translator.m.d.c;
import org.tmatesoft.translator.m.l;
import org.tmatesoft.translator.util.f;

/**
 * Pre-receive hook and event listener that redirects hook calls and repository events to the task scheduler.
 */
public class SgPreReceiveRepositoryHook implements PreReceiveHook {
  private static final String UTF_8 = "UTF-8";

  private static final Charset UTF_8_CHARSET = Charset.forName(UTF_8);
  /**
   * Buffer size of the hook console streams.
   */
  private static final int CONSOLE_BUFFER_SIZE = 512;

  /**
   * Message keys for cancelled merges and deletions; each KeyedMessage built with them carries the
   * same error text as both its localised and its root message.
   */
  private static final String SUBGIT_PULL_REQUEST_MERGE_CANCELLED_KEY = "subgit.pull-request.mergeCancelled";
  private static final String SUBGIT_DELETION_CANCELLED_KEY = "subgit.deletionCancelled";

  /**
   * Shared by all handlers: mirrorService supplies settings, the dummy console and repository
   * paths, and taskSchedulerService runs the tasks.
   */
  private final SgMirrorService mirrorService;
  private final SgTaskSchedulerService taskSchedulerService;

  private final Logger log;

  public SgPreReceiveRepositoryHook(
    SgMirrorService mirrorService,
    SgTaskSchedulerService taskSchedulerService,
    SgLoggerFactory loggerFactory) {
    this.mirrorService = mirrorService;
    this.taskSchedulerService = taskSchedulerService;
    this.log = loggerFactory.getLogger("hooks");
  }

  /**
   * Bitbucket accepts the push only when the inner onReceive returns null. Any message, even an
   * empty string, rejects it.
   */
  @Override
  public boolean onReceive(@Nonnull Repository repository, @Nonnull Collection refChanges, @Nonnull HookResponse hookResponse) {
    logEvent(SgMirrorScope.forRepository(repository), "PreReceiveHook", refChanges);

    return onReceive(repository, refChanges, hookResponse.out(), hookResponse.err()) == null;
  }

  @SneakyThrows
  private void runPushTask(@Nonnull Repository repository, SgPushTaskParameters taskParameters, boolean isBlocking) {
    SgTaskState taskState;
    if (!isActiveMirror(repository)) {
      log.info("[R-{}] push not ran for not active mirror repository {} (unknown)", repository.getId(), repository.getName());
      return;
    }

    SgMirrorScope repositoryScope = SgMirrorScope.forRepository(repository);

    ISgTask task = taskSchedulerService.getScheduler()
      .schedule(repositoryScope, "push", taskParameters);

    if (task == null) {
      log.info("[R-{}] push not ran for not managed repository {} (unknown)", repository.getId(), repository.getName());
      return;
    }

    // Non-blocking callers pass -1. Blocking callers pass the HOOK_TIMEOUT setting times 1000, so
    // a setting of 30 gives 30000.
    long timeout = -1;
    if (isBlocking) {
      timeout = mirrorService.createSettings(repositoryScope).get(SgMirrorOption.HOOK_TIMEOUT) * 1000;
    }

    log.info("waiting for push completion");
    taskState = task.waitForCompletion(timeout);
    log.info("push completed: {}", taskState);

    // FAILED, CANCELLED, AUTO_CANCELLED and TIMEOUT throw, which for the pre-receive path rejects
    // the push. REJECTED, SHUTDOWN and SUCCESS only log and return normally.
    if (taskState == SgTaskState.FAILED) {
      throw new SgException(task.getStatus().getMessage());
    } else if (taskState == SgTaskState.CANCELLED || taskState == SgTaskState.AUTO_CANCELLED) {
      throw new SgException("Operation cancelled");
    } else if (taskState == SgTaskState.REJECTED) {
      log.info("[R-{}] push was not ran for repository {} (rejected)", repository.getId(), repository.getName());
    } else if (taskState == SgTaskState.TIMEOUT) {
      throw new SgException("Server is busy with ongoing Git/SVN synchronization; try again later");
    } else if (taskState == SgTaskState.SHUTDOWN) {
      log.info("[R-{}] push was not ran for repository {} (shutdown)", repository.getId(), repository.getName());
    } else if (taskState == SgTaskState.SUCCESS) {
      log.info("[R-{}] push succeeded", repository.getId());
    }
  }

  @EventListener
  public void onRefChange(RepositoryRefsChangedEvent event) {
    if (event == null) {
      return;
    }

    // Events are matched by simple class name, so a subclass with a name missing from the list
    // below is logged but not mirrored.
    String eventName = event.getClass().getSimpleName();

    logEvent(SgMirrorScope.forRepository(event.getRepository()), event.getClass(),
      event.getRefChanges());

    if ("BranchCreatedEvent".equals(eventName) ||
      "BranchChangedEvent".equals(eventName) ||
      "BranchDeletedEvent".equals(eventName) ||
      "TagCreatedEvent".equals(eventName) ||
      "TagDeletedEvent".equals(eventName) ||
      "TagChangedEvent".equals(eventName) ||
      "FileEditedEvent".equals(eventName) ||
      "PullRequestSourceBranchDeletedEvent".equals(eventName)) {
      // A single deletion whose old hash is the zero id is mirrored with reversed deltas
      boolean reverseDeltas = (eventName.indexOf("Deleted") > 0) &&
        (event.getRefChanges().size() == 1) &&
        ObjectId.zeroId().name().equals(event
          .getRefChanges().iterator().next().getFromHash());

      // For Changed and Edited events (BranchChangedEvent, TagChangedEvent, FileEditedEvent) no
      // deltas are set and SYNC_WITH_DELTAS is not added. Created and Deleted events get both.
      boolean ignoreIncomingChanges = eventName.indexOf("Changed") > 0 || eventName.indexOf("Edited") > 0;

      Repository repository = event.getRepository();
      try {
        SgPushTaskParameters.Builder parametersBuilder = SgPushTaskParameters.builder()
          .setConsole(new SgTsConsole(getDevNull()));
        if (!ignoreIncomingChanges) {
          parametersBuilder = parametersBuilder.setRefDeltas(getRefDeltas(event.getRefChanges(), reverseDeltas))
            .addCommandFor(SgMirrorStage.INSTALLED, SgPushTaskParameters.Command.SYNC_WITH_DELTAS);
        }

        SgPushTaskParameters taskParameters = parametersBuilder
          .addCommandFor(SgMirrorStage.INSTALLED, SgPushTaskParameters.Command.SYNC)
          .addCommandFor(SgMirrorStage.EXTERNAL_REMOTE, SgPushTaskParameters.Command.PRE_RECEIVE)
          .addCommandFor(SgMirrorStage.EXTERNAL_REMOTE, SgPushTaskParameters.Command.FETCH)
          .addCommandFor(SgMirrorStage.EXTERNAL_LOCAL, SgPushTaskParameters.Command.PRE_RECEIVE)
          .addCommandFor(SgMirrorStage.EXTERNAL_LOCAL, SgPushTaskParameters.Command.POST_RECEIVE)
          .build();

        // Runs without blocking on a dummy console; failures are only logged, because the ref
        // change has already happened.
        runPushTask(repository, taskParameters, false);
      } catch (f | SgException e) {
        log.info(e.getMessage(), e);
      }
    }
  }

  /**
   * Any failure while building deltas or running the push cancels the merge with a user-facing
   * message, then refreshes the target repository's state.
   */
  @EventListener
  public void onPrePullRequestMerge(GitPullRequestMergeRequestedEvent event) {
    logEvent(SgMirrorScope.forRepository(event.getRepository()), event.getClass());

    try {
      SgPushTaskParameters taskParameters = SgPushTaskParameters.builder()
        .setConsole(new SgTsConsole(getDevNull()))
        .setRefDeltas(getRefDeltas(getRefChanges(event)))
        .addCommandFor(SgMirrorStage.INSTALLED, SgPushTaskParameters.Command.SYNC_WITH_DELTAS)
        .addCommandFor(SgMirrorStage.EXTERNAL_REMOTE, SgPushTaskParameters.Command.PRE_RECEIVE)
        .addCommandFor(SgMirrorStage.EXTERNAL_LOCAL, SgPushTaskParameters.Command.PRE_RECEIVE)
        .build();

      runPushTask(event.getRepository(), taskParameters, false);
    } catch (f | SgException e) {
      // The merge is cancelled before the refresh, and refresh errors are swallowed, so the
      // cancellation always stands once this branch is reached.
      event.cancel(createCancelMessage(event, e));
      refreshPullRequestState(event);
    }
  }

  /**
   * Only the EXTERNAL_LOCAL stage gets a command here (POST_RECEIVE), built from the merge's
   * recorded ref changes.
   */
  @EventListener
  public void onPullRequestMerged(PullRequestMergedEvent event) {
    logEvent(SgMirrorScope.forRepository(event.getRepository()), event.getClass(),
      event.getRefChanges());

    try {
      SgPushTaskParameters taskParameters =
        SgPushTaskParameters.builder()
          .setConsole(new SgTsConsole(getDevNull()))
          .setRefDeltas(getRefDeltas(event.getRefChanges()))
          .addCommandFor(SgMirrorStage.EXTERNAL_LOCAL, SgPushTaskParameters.Command.POST_RECEIVE)
          .build();

      runPushTask(event.getRepository(), taskParameters, false);
    } catch (f | SgException e) {
      log.info(e.getMessage(), e);
    }
  }

  /**
   * If uninstall fails in any way, including a null scheduler result, the deletion is cancelled so
   * the repository is not removed while still mirrored.
   */
  @EventListener
  public void onRepositoryDeletionRequest(RepositoryDeletionRequestedEvent event) {
    logEvent(SgMirrorScope.forRepository(event.getRepository()), event.getClass());

    try {
      runUninstallTask(SgMirrorScope.forRepository(event.getRepository()));
    } catch (Throwable e) {
      log.info(e.getMessage(), e);
      KeyedMessage message = new KeyedMessage(SUBGIT_DELETION_CANCELLED_KEY, e.getMessage(), e.getMessage());
      event.cancel(message); // cancel repository deletion
    }
  }

  /**
   * Same as the repository case but scoped to the whole project, so every mirror under it is
   * uninstalled before the project may be deleted.
   */
  @EventListener
  public void onProjectDeletionRequest(ProjectDeletionRequestedEvent event) {
    logEvent(SgMirrorScope.forProject(event.getProject()), event.getClass());

    try {
      runUninstallTask(SgMirrorScope.forProject(event.getProject()));
    } catch (Throwable e) {
      log.info(e.getMessage(), e);
      KeyedMessage message = new KeyedMessage(SUBGIT_DELETION_CANCELLED_KEY, e.getMessage(), e.getMessage());
      event.cancel(message); // cancel project deletion
    }
  }

  @EventListener
  public void onRepositoryModified(RepositoryModifiedEvent event) {
    logEvent(SgMirrorScope.forRepository(event.getRepository()), event.getClass());

    Repository oldValue = event.getOldValue();
    Repository newValue = event.getNewValue();

    SgMirrorScope oldScope = SgMirrorScope.forRepository(oldValue);
    SgMirrorScope newScope = SgMirrorScope.forRepository(newValue);

    // A null scope for either side means there is nothing to move, so the event is ignored.
    if (oldScope == null || newScope == null) {
      return;
    }

    // A differing scope, for example after the repository moves to another project, schedules
    // "repositoryMoved" on the old scope with the new scope as parameter. The wait uses the old
    // scope's HOOK_TIMEOUT, and the resulting state is not checked.
    if (!oldScope.equals(newScope)) {
      log.info("repository moved, old scope: " + oldScope + ", new scope: " + newScope);

      try {
        long timeout = mirrorService.createSettings(oldScope).get(SgMirrorOption.HOOK_TIMEOUT) * 1000;

        ISgTask task = taskSchedulerService.getScheduler().schedule(oldScope,
          "repositoryMoved", newScope);

        if (task != null) {
          task.waitForCompletion(timeout);
        }
      } catch (SgException e) {
        log.info(e.getMessage(), e);
      }
    }
  }

  /**
   * Schedules a DELETE_ALL uninstall and blocks for up to HOOK_TIMEOUT seconds times 1000.
   * Returning normally lets the deletion proceed; throwing makes the caller cancel it.
   */
  @SneakyThrows
  private void runUninstallTask(@Nonnull SgMirrorScope scope) {
    SgUninstallTaskParameters taskParameters = SgUninstallTaskParameters.DELETE_ALL;

    log.info("[{}] scheduling uninstall", scope);

    ISgTask task = taskSchedulerService.getScheduler()
      .schedule(scope, "uninstall", taskParameters);

    if (task == null) {
      log.info("[{}] failed to schedule uninstall command", scope);
      throw new SgException("Failed to uninstall SVN Mirror, cannot run uninstall");
    }

    long timeout = mirrorService.createSettings(scope).get(SgMirrorOption.HOOK_TIMEOUT) * 1000;

    SgTaskState taskState = task.waitForCompletion(timeout);

    if (taskState == SgTaskState.FAILED) {
      log.info("[{}] uninstall command failed", scope);
      throw new SgException("Failed to uninstall SVN Mirror, uninstall failed:\n" + task.getStatus().getMessage());
    } else if (taskState == SgTaskState.CANCELLED) {
      log.info("[{}] uninstall command was cancelled", scope);
      throw new SgException("Failed to uninstall SVN Mirror, uninstall cancelled");
    } else if (taskState == SgTaskState.REJECTED) {
      // A rejected uninstall returns normally, so the deletion is allowed to go ahead. SUCCESS
      // also falls through to a normal return.
      log.info("[{}] uninstall command was rejected", scope);
      return;
    } else if (taskState == SgTaskState.TIMEOUT) {
      log.info("[{}] uninstall command failed on timeout", scope);
      throw new SgException("Failed to uninstall SVN Mirror, uninstall command timed out");
    } else if (taskState == SgTaskState.SHUTDOWN) {
      log.info("[{}] uninstall command rejected, add-on is shutting down", scope);
      throw new SgException("Failed to uninstall SVN Mirror, Subversion Mirror add-on is shutting down");
    }
  }

  @NotNull
  protected List getRefDeltas(Collection refChanges) {
    return getRefDeltas(refChanges, false);
  }

  /**
   * The result can be shorter than refChanges because refs failing the i.c check are dropped. For
   * three changes where one fails, two deltas are returned.
   */
  @NotNull
  protected List getRefDeltas(Collection refChanges, boolean reverse) {
    List refDeltas = new ArrayList(refChanges.size());
    for (RefChange refChange : (Collection<RefChange>) refChanges) {
      // Skip refs with non-ASCII names
      if (!i.c(refChange.getRef().getId())) {
        continue;
      }
      refDeltas.add(getRefDelta(refChange, reverse));
    }
    return refDeltas;
  }

  /**
   * With reverse=true the old and new hashes swap places. A deletion from 0000… to abc… then
   * becomes a delta from abc… to 0000….
   */
  private i getRefDelta(RefChange refChange, boolean reverse) {
    i refDelta;
    if (!reverse) {
      refDelta = new i(U.b(refChange.getRef().getId()), toObjectId(refChange.getFromHash()), toObjectId(refChange.getToHash()));
    } else {
      refDelta = new i(U.b(refChange.getRef().getId()), toObjectId(refChange.getToHash()), toObjectId(refChange.getFromHash()));
    }
    return refDelta;
  }

  /**
   * A null result from N.b is replaced by N.a(). A k thrown while parsing is rethrown as f.c's
   * result, with the offending hash in the message.
   */
  private N toObjectId(String commitHash) {
    try {
      N commitId = N.b(commitHash);
      if (commitId != null) {
        return commitId;
      }
      return N.a();
    } catch (k e) {
      throw f.c(e, "Failed to parse commit ID '%s'", commitHash);
    }
  }

  /**
   * Called only after a cancelled merge. Errors are logged through SubgitLogger and never
   * propagated, so the event handler cannot fail here.
   */
  private void refreshPullRequestState(GitPullRequestMergeRequestedEvent event) {
    try {
      // Refresh the target repository with an unchanged delta of the target ref
      PullRequestRef toRef = event.getPullRequest().getToRef();

      Repository repository = toRef.getRepository();
      RefChange refChange = new SgRefChange(toRef.getId(), toRef.getLatestCommit(), toRef.getLatestCommit(), RefChangeType.UPDATE);

      mirrorService.forceRepositoryRefresh(repository, getRefDeltas(Collections.singletonList(refChange)));
    } catch (Throwable e) {
      SubgitLogger.getLogger().info(e);
    }
  }

  /**
   * Models the pending merge as one UPDATE of the target ref, from its current latest commit to
   * the merge hash, before Bitbucket applies it.
   */
  private Collection getRefChanges(GitPullRequestMergeRequestedEvent event) {
    PullRequestRef toRef = event.getPullRequest().getToRef();
    SgRefChange refChange = new SgRefChange(toRef.getId(), toRef.getLatestCommit(), event.getMergeHash(), RefChangeType.UPDATE);

    return Collections.singletonList(refChange);
  }

  /**
   * A null exception message becomes "Unknown error". A message starting with the out-of-date push
   * text is replaced by a reload prompt naming the target branch, e.g. "Cannot merge into master
   * due to new changes, please reload the page."
   */
  private KeyedMessage createCancelMessage(GitPullRequestMergeRequestedEvent event, Throwable e) {
    String errorMessage = e.getMessage();
    if (errorMessage == null) {
      errorMessage = "Unknown error";
    }
    if (errorMessage.trim().startsWith("Failed to push some refs to Subversion repository because they are out of date")) {
      errorMessage = "Cannot merge into " + event.getPullRequest().getToRef().getDisplayId()
        + " due to new changes, please reload the page.";
    }
    return new KeyedMessage(SUBGIT_PULL_REQUEST_MERGE_CANCELLED_KEY, errorMessage, errorMessage);
  }

  /**
   * Event-driven tasks get this console, so their output never reaches an end user.
   */
  private n getDevNull() {
    return mirrorService.getDummyConsole();
  }

  /**
   * Decides from files under the repository directory. If the first settings file is readable, the
   * mirror is active unless PAUSED is set. If instead the second is readable, it is inactive.
   * Otherwise the result depends on whether the file from af.b(repositoryDir).g() is readable. Any
   * exception here yields false.
   */
  private boolean isActiveMirror(Repository repository) {
    if (repository == null) {
      return false;
    }

    try {
      File repositoryDir = mirrorService.getApplicationPropertiesService().getRepositoryDir(repository);
      l settings = c.b(repositoryDir);

      if (SgFileUtil.isFileExistsAndReadable(settings.e())) {
        try {
          SgMirrorScope repositoryScope = SgMirrorScope.forRepository(repository);
          return !mirrorService.createSettings(repositoryScope).get(SgMirrorOption.PAUSED);
        } catch (Throwable e) {
          log.info(e.getMessage(), e);
          return true;
        }
      } else if (SgFileUtil.isFileExistsAndReadable(settings.g())) {
        return false;
      } else {
        return
          SgFileUtil.isFileExistsAndReadable(
            af.b(repositoryDir).g());
      }
    } catch (Throwable e) {
      log.info(e.getMessage(), e);
      return false;
    }
  }


  /**
   * Returns null to accept the push, or the text shown to the user to reject it. Every problem is
   * caught here and turned into a message instead of escaping to Bitbucket.
   */
  private String onReceive(Repository repository, Collection refChanges, Writer outWriter, Writer errWriter) {
    ISgConsole console = new SgTsConsole(getHookConsole(outWriter, errWriter));

    // All failing ref names are gathered first, so one rejection message lists every one of them,
    // e.g. "[a,b]".
    List invalidRefs = new ArrayList();
    for (RefChange refChange : (Collection<RefChange>) refChanges) {
      String refId = refChange.getRef().getId();
      if (!i.c(refId)) {
        // Collect invalid refs to show them as whole
        invalidRefs.add(refId);
      }
    }
    // Refs that fail the check are rejected only for active mirrors. Otherwise they pass on to
    // runPushTask, which returns early for inactive mirrors anyway.
    if (invalidRefs.size() > 0 && isActiveMirror(repository)) {
      log.info("an attempt to push references with a non-ASCII character: [" + Joiner.on(',').join(invalidRefs) + "] to [R-" + repository.getId() + "], rejecting");
      String message = n.g(invalidRefs);
      console.error(message);
      return message;
    }

    try {
      log.info("scheduling push task for [R-" + repository.getId() + "]");

      SgPushTaskParameters taskParameters = SgPushTaskParameters.builder()
        .setConsole(console)
        .setRefDeltas(getRefDeltas(refChanges))
        .addCommandFor(SgMirrorStage.INSTALLED, SgPushTaskParameters.Command.SYNC_WITH_DELTAS)
        .build();

      // The only blocking push: the user's git client waits until the task finishes or
      // HOOK_TIMEOUT expires.
      runPushTask(repository, taskParameters, true);
    } catch (Throwable e) {
      log.info(e.getMessage(), e);
      console.error(e.getMessage() != null ? e.getMessage() : "null");
      String message = e.getMessage();
      // A null exception message becomes "", which is still non-null, so the push is rejected with
      // an empty reason.
      return message == null ? "" : message;
    } finally {
      // Flushes on every path, including both early returns from the try, so buffered text reaches
      // the hook response writers before Bitbucket sends them.
      console.flush();
    }
    return null;
  }

  /**
   * Creates a console that writes its output and error streams as UTF-8 into the given writers.
   *
   * @param outWriter output sink
   * @param errWriter err sink
   * @return hook console
   */
  @NotNull
  private n getHookConsole(@NotNull Writer outWriter, @NotNull Writer errWriter) {
    try {
      return new n(
        new PrintStream(
          new WriterOutputStream(outWriter, UTF_8_CHARSET, CONSOLE_BUFFER_SIZE, true), true, UTF_8),
        new PrintStream(
          new WriterOutputStream(errWriter, UTF_8_CHARSET, CONSOLE_BUFFER_SIZE, true), true, UTF_8));
    } catch (UnsupportedEncodingException e) {
      return new n(
        new PrintStream(
          new WriterOutputStream(outWriter, UTF_8_CHARSET, CONSOLE_BUFFER_SIZE, true), true),
        new PrintStream(
          new WriterOutputStream(errWriter, UTF_8_CHARSET, CONSOLE_BUFFER_SIZE, true), true));
    }
  }

  private void logEvent(SgMirrorScope scope, Object eventClass) {
    logEvent(scope, eventClass, Collections.emptyList());
  }

  /**
   * Skipped entirely when INFO is disabled. A Class argument is logged by simple name, giving
   * lines like "[scope] onBranchCreatedEvent". A null event falls back to "Message".
   */
  private void logEvent(SgMirrorScope scope,
                        Object eventClass,
                        Collection refChanges) {
    if (!log.isInfoEnabled()) {
      return;
    }

    if (eventClass == null) {
      eventClass = "Message";
    }

    log.info(
      SgTextUtil.formatString("[%s] on%s", scope,
        eventClass instanceof Class ? ((Class) eventClass).getSimpleName() : eventClass.toString()));

    // Each non-null change is logged on its own indented line in the form "  refs/heads/x :
    // oldHash => newHash (UPDATE)".
    if (refChanges != null) {
      for (RefChange refChange : (Collection<RefChange>) refChanges) {
        if (refChange != null) {
          log.info("  " + refChange.getRef().getId() +
            " : " + refChange.getFromHash() + " => " + refChange.getToHash() +
            " (" + refChange.getType() + ")");
        }
      }
    }
  }
}

// Stand-in for the host server's own screens that change projects, repositories and refs: each action raises the
// events the host raises for it, and the web-item condition answers for the add-on's link.
package standin.host;

import com.atlassian.bitbucket.AuthorisationException;
import com.atlassian.bitbucket.event.CancelableEvent;
import com.atlassian.bitbucket.event.branch.BranchChangedEvent;
import com.atlassian.bitbucket.event.branch.BranchCreatedEvent;
import com.atlassian.bitbucket.event.branch.BranchDeletedEvent;
import com.atlassian.bitbucket.event.project.ProjectDeletionRequestedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestMergedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryDeletionRequestedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryModifiedEvent;
import com.atlassian.bitbucket.event.tag.TagChangedEvent;
import com.atlassian.bitbucket.event.tag.TagCreatedEvent;
import com.atlassian.bitbucket.event.tag.TagDeletedEvent;
import com.atlassian.bitbucket.i18n.KeyedMessage;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.pull.PullRequestRef;
import com.atlassian.bitbucket.repository.MinimalRef;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.RefChangeType;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.SimpleMinimalRef;
import com.atlassian.bitbucket.repository.StandardRefType;
import com.atlassian.bitbucket.scm.git.event.GitPullRequestMergeRequestedEvent;
import com.atlassian.plugin.web.Condition;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.Merger;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * {@code POST /host/ACTION} with form parameters, by an admin: {@code create-project} (key, name),
 * {@code create-repository} (project, slug), {@code create-branch} / {@code create-tag} (project, slug, name, start: a revision, HEAD when left out),
 * {@code change-branch} / {@code change-tag} (project, slug, name, start: moves an existing ref there),
 * {@code delete-branch} / {@code delete-tag} (project, slug, name), {@code merge} (project, slug, from, to),
 * {@code move} (project, slug, to), {@code delete-repository} (project, slug), {@code delete-project} (project).
 * A cancelled merge or deletion answers 409 with the listeners' messages.
 * {@code GET /host/condition} (project, slug: both, one or none) answers whether the add-on's link shows.
 */
public class HostActions extends HttpServlet {
    private final HostServices services;
    private final Condition condition;

    private static class Refusal extends RuntimeException {
        private final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public HostActions(HostServices services, Condition condition) {
        this.services = services;
        this.condition = condition;
    }

    /** A ref change as the host reports it; a zero id on one side makes it an ADD or a DELETE. */
    static RefChange refChange(String ref, AnyObjectId from, AnyObjectId to) {
        MinimalRef minimalRef = new SimpleMinimalRef.Builder().id(ref).displayId(org.eclipse.jgit.lib.Repository.shortenRefName(ref))
                .type(ref.startsWith(Constants.R_TAGS) ? StandardRefType.TAG : StandardRefType.BRANCH).build();
        RefChangeType type = from.equals(ObjectId.zeroId()) ? RefChangeType.ADD
                : to.equals(ObjectId.zeroId()) ? RefChangeType.DELETE : RefChangeType.UPDATE;
        return new RefChange() {
            public MinimalRef getRef() {
                return minimalRef;
            }

            public String getFromHash() {
                return from.name();
            }

            public String getToHash() {
                return to.name();
            }

            public RefChangeType getType() {
                return type;
            }
        };
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"/condition".equals(request.getPathInfo())) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Map<String, Object> context = new HashMap<>();
        try {
            if (request.getParameter("slug") != null) {
                context.put("repository", repository(request));
            } else if (request.getParameter("project") != null) {
                context.put("project", project(request.getParameter("project")));
            }
            reply(response, HttpServletResponse.SC_OK, String.valueOf(condition.shouldDisplay(context)));
        } catch (Refusal e) {
            reply(response, e.status, e.getMessage());
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // Every action, even a branch change, needs global ADMIN here, while the host lets
            // users with lower project or repository permissions make such changes.
            services.getPermissionValidationService().validateForGlobal(Permission.ADMIN);
            reply(response, HttpServletResponse.SC_OK, act(String.valueOf(request.getPathInfo()).substring(1), request));
        } catch (AuthorisationException e) {
            reply(response, HttpServletResponse.SC_FORBIDDEN, "An admin may do this");
        } catch (IllegalArgumentException e) {
            reply(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (Refusal e) {
            reply(response, e.status, e.getMessage());
        }
    }

    @SneakyThrows
    private String act(String action, HttpServletRequest request) {
        switch (action) {
            case "create-project" -> {
                String key = request.getParameter("key");
                String name = request.getParameter("name");
                // Creating a project or repository raises no events here, while the host raises
                // its creation-requested and created events.
                return String.valueOf(services.createProject(key, name != null ? name : key).getId());
            }
            case "create-repository" -> {
                return String.valueOf(services.createRepository(request.getParameter("project"), request.getParameter("slug")).getId());
            }
            case "create-branch", "create-tag", "change-branch", "change-tag", "delete-branch", "delete-tag" -> {
                return changeRef(repository(request), action, request.getParameter("name"), request.getParameter("start"));
            }
            case "merge" -> {
                return merge(repository(request), request.getParameter("from"), request.getParameter("to"));
            }
            case "move" -> {
                Repository repository = repository(request);
                Repository moved = services.moveRepository(repository, request.getParameter("to"));
                // The move is only published after it is made, so no listener can cancel it, while
                // the host first raises a cancelable RepositoryModificationRequestedEvent.
                services.getEventPublisher().publish(new RepositoryModifiedEvent(this, repository, moved));
                return moved.getProject().getKey() + "/" + moved.getSlug();
            }
            case "delete-repository" -> {
                Repository repository = repository(request);
                ask(new RepositoryDeletionRequestedEvent(this, repository));
                // No RepositoryDeletedEvent follows the deletion here, unlike the host.
                services.deleteRepository(repository);
                return "deleted";
            }
            case "delete-project" -> {
                Project project = project(request.getParameter("project"));
                ask(new ProjectDeletionRequestedEvent(this, project));
                // No ProjectDeletedEvent follows the deletion here, unlike the host.
                services.deleteProject(project);
                return "deleted";
            }
            default -> throw new Refusal(HttpServletResponse.SC_NOT_FOUND, "No action " + action);
        }
    }

    private String changeRef(Repository repository, String action, String name, String start) throws IOException {
        boolean create = action.startsWith("create");
        boolean change = action.startsWith("change");
        boolean tag = action.endsWith("tag");
        String ref = (tag ? Constants.R_TAGS : Constants.R_HEADS) + name;
        try (org.eclipse.jgit.lib.Repository git = open(repository)) {
            Ref existing = git.exactRef(ref);
            if (create == (existing != null)) {
                throw new Refusal(create ? HttpServletResponse.SC_CONFLICT : HttpServletResponse.SC_NOT_FOUND, ref + (create ? " exists" : " does not exist"));
            }
            ObjectId from = create ? ObjectId.zeroId() : existing.getObjectId();
            ObjectId to = create || change ? git.resolve((start != null ? start : Constants.HEAD) + "^{commit}") : ObjectId.zeroId();
            if (to == null) {
                throw new Refusal(HttpServletResponse.SC_NOT_FOUND, "No commit " + start);
            }
            RefUpdate update = git.updateRef(ref);
            update.setExpectedOldObjectId(from);
            update.setNewObjectId(to);
            update.setForceUpdate(true);
            RefUpdate.Result result = create || change ? update.update() : update.delete();
            if (result != RefUpdate.Result.NEW && result != RefUpdate.Result.FORCED && result != RefUpdate.Result.FAST_FORWARD) {
                throw new Refusal(HttpServletResponse.SC_CONFLICT, ref + ": " + result);
            }
            List<RefChange> refChanges = List.of(refChange(ref, from, to));
            // No cancelable branch creation or deletion request comes before the ref update here,
            // so listeners only learn of the change after it is made.
            services.getEventPublisher().publish(tag
                    ? create ? new TagCreatedEvent(this, repository, refChanges)
                    : change ? new TagChangedEvent(this, repository, refChanges) : new TagDeletedEvent(this, repository, refChanges)
                    : create ? new BranchCreatedEvent(this, repository, refChanges)
                    : change ? new BranchChangedEvent(this, repository, refChanges) : new BranchDeletedEvent(this, repository, refChanges));
            return to.name();
        }
    }

    /** Merges branch {@code from} into branch {@code to} with a merge commit, unless a listener cancels. */
    private String merge(Repository repository, String from, String to) throws IOException {
        String target = Constants.R_HEADS + to;
        try (org.eclipse.jgit.lib.Repository git = open(repository); RevWalk walk = new RevWalk(git);
             ObjectInserter inserter = git.newObjectInserter()) {
            Ref sourceRef = git.exactRef(Constants.R_HEADS + from);
            Ref targetRef = git.exactRef(target);
            if (sourceRef == null || targetRef == null) {
                throw new Refusal(HttpServletResponse.SC_NOT_FOUND, "No branch " + (sourceRef == null ? from : to));
            }
            RevCommit source = walk.parseCommit(sourceRef.getObjectId());
            RevCommit latest = walk.parseCommit(targetRef.getObjectId());
            Merger merger = MergeStrategy.RECURSIVE.newMerger(git, true);
            if (!merger.merge(latest, source)) {
                throw new Refusal(HttpServletResponse.SC_CONFLICT, "Conflicts between " + from + " and " + to);
            }
            // The merge commit gets an empty e-mail here, while the host uses the merging user's
            // address.
            PersonIdent person = new PersonIdent(services.getAuthenticationContext().getCurrentUser().getName(), "");
            CommitBuilder commit = new CommitBuilder();
            commit.setTreeId(merger.getResultTreeId());
            commit.setParentIds(latest, source);
            commit.setAuthor(person);
            commit.setCommitter(person);
            commit.setMessage("Merge pull request from " + from + " into " + to + "\n");
            ObjectId merge = inserter.insert(commit);
            inserter.flush();

            PullRequestRef toRef = new PullRequestRef() {
                public Repository getRepository() {
                    return repository;
                }

                public String getId() {
                    return target;
                }

                public String getDisplayId() {
                    return to;
                }

                public String getLatestCommit() {
                    return latest.name();
                }
            };
            ask(new GitPullRequestMergeRequestedEvent(this, () -> toRef, merge.name()));
            RefUpdate update = git.updateRef(target);
            update.setExpectedOldObjectId(latest);
            update.setNewObjectId(merge);
            RefUpdate.Result result = update.update(walk);
            // The merge commit has latest as its first parent, so any result other than
            // FAST_FORWARD means the target moved while the merge was asked.
            if (result != RefUpdate.Result.FAST_FORWARD) {
                throw new Refusal(HttpServletResponse.SC_CONFLICT, target + ": " + result);
            }
            services.getEventPublisher().publish(new PullRequestMergedEvent(this, repository, List.of(refChange(target, latest, merge))));
            return merge.name();
        }
    }

    /** Publishes the event; a listener's cancel answers 409 with its messages. */
    private void ask(CancelableEvent event) {
        services.getEventPublisher().publish(event);
        Collection<KeyedMessage> messages = event.getCancelMessages();
        if (!messages.isEmpty()) {
            throw new Refusal(HttpServletResponse.SC_CONFLICT,
                    messages.stream().map(KeyedMessage::getLocalisedMessage).collect(Collectors.joining("\n")));
        }
    }

    private Repository repository(HttpServletRequest request) {
        Repository repository = services.getRepositoryService().getBySlug(request.getParameter("project"), request.getParameter("slug"));
        if (repository == null) {
            throw new Refusal(HttpServletResponse.SC_NOT_FOUND, "No repository " + request.getParameter("project") + "/" + request.getParameter("slug"));
        }
        return repository;
    }

    private Project project(String key) {
        Project project = services.getProjectService().getByKey(key);
        if (project == null) {
            throw new Refusal(HttpServletResponse.SC_NOT_FOUND, "No project " + key);
        }
        return project;
    }

    private org.eclipse.jgit.lib.Repository open(Repository repository) throws IOException {
        return new FileRepository(services.getApplicationPropertiesService().getRepositoryDir(repository));
    }

    private static void reply(HttpServletResponse response, int status, String text) throws IOException {
        response.setStatus(status);
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().println(text);
    }
}

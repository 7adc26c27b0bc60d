// The stand-in host's in-process implementation: the host services of one node.
package standin.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.concurrent.LockService;
import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.permission.PermissionValidationService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.topic.TopicService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.scheduler.SchedulerService;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Nodes made with {@link #HostServices(HostServices, String)} share the projects, repositories, users, topic bus,
 * locks and entity store of the first node; each node has its own node id, scheduler and event publisher.
 */
public class HostServices {
    private final Catalog catalog;
    private final Users users;
    private final Topics topics;
    private final LockService lockService;
    private final AoStore activeObjects;
    private final ClusterService clusterService;
    private final Jobs schedulerService = new Jobs();
    private final Events eventPublisher = new Events();
    private final NavBuilder navBuilder = () -> new LoginLink(null);

    private record LoginLink(String url) implements NavBuilder.Login {
        public NavBuilder.Login next(String url) {
            return new LoginLink(url);
        }

        public String buildRelative() {
            return "/login" + (url == null ? "" : "?next=" + URLEncoder.encode(url, StandardCharsets.UTF_8));
        }
    }

    /** Node "node-1" of a host whose state lives in dataDir. */
    public HostServices(File dataDir, List<HostUser> users) {
        this(new Catalog(dataDir), new Users(users), null, lockService(new ConcurrentHashMap<>()), new AoStore(), "node-1");
    }

    /** Another node of the first node's host. */
    public HostServices(HostServices first, String nodeId) {
        this(first.catalog, first.users, first.topics, first.lockService, first.activeObjects, nodeId);
    }

    private HostServices(Catalog catalog, Users users, Topics topics, LockService lockService, AoStore activeObjects, String nodeId) {
        this.catalog = catalog;
        this.users = users;
        this.topics = new Topics(topics, nodeId);
        this.lockService = lockService;
        this.activeObjects = activeObjects;
        clusterService = () -> nodeId;
    }

    private static LockService lockService(Map<String, Lock> locks) {
        return name -> locks.computeIfAbsent(name, n -> new ReentrantLock());
    }

    static ThreadFactory threads(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    public ApplicationPropertiesService getApplicationPropertiesService() {
        return catalog;
    }

    public RepositoryService getRepositoryService() {
        return catalog;
    }

    public ProjectService getProjectService() {
        return catalog.projectService;
    }

    public UserService getUserService() {
        return users;
    }

    public AuthenticationContext getAuthenticationContext() {
        return users;
    }

    public PermissionValidationService getPermissionValidationService() {
        return users;
    }

    public SecurityService getSecurityService() {
        return users;
    }

    public NavBuilder getNavBuilder() {
        return navBuilder;
    }

    public ClusterService getClusterService() {
        return clusterService;
    }

    public TopicService getTopicService() {
        return topics;
    }

    public LockService getLockService() {
        return lockService;
    }

    public ActiveObjects getActiveObjects() {
        return activeObjects;
    }

    public SchedulerService getSchedulerService() {
        return schedulerService;
    }

    public EventPublisher getEventPublisher() {
        return eventPublisher;
    }

    /** @return the user, or null when the name or password is wrong */
    public ApplicationUser authenticate(String name, String password) {
        return users.authenticate(name, password);
    }

    /** Runs the call with the user as the current user of this thread. */
    public <T> T runAs(ApplicationUser user, Callable<T> call) {
        return users.runAs(user, call);
    }

    public Project createProject(String key, String name) {
        return catalog.createProject(key, name);
    }

    /** An empty bare Git repository at getRepositoryDir(repository). */
    public Repository createRepository(String projectKey, String slug) {
        return catalog.createRepository(projectKey, slug);
    }

    /** Raises no event; the caller raises them first. */
    public void deleteRepository(Repository repository) {
        catalog.deleteRepository(repository);
    }

    public void deleteProject(Project project) {
        catalog.deleteProject(project);
    }

    /** @return the moved repository: same id and directory, the new project */
    public Repository moveRepository(Repository repository, String newProjectKey) {
        return catalog.moveRepository(repository, newProjectKey);
    }

    /** Stops this node's scheduled jobs and topic threads. */
    public void shutdown() {
        schedulerService.stop();
        topics.stop();
    }
}

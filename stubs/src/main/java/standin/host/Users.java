// The stand-in host's in-process implementation: users, the thread's current user and permission checks.
package standin.host;

import com.atlassian.bitbucket.AuthorisationException;
import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionValidationService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Operation;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;

/**
 * An admin holds every permission; other users hold only what {@link #withPermission} adds on their thread, where
 * a permission implies the ones declared before it in {@link Permission}.
 */
class Users implements AuthenticationContext, UserService, PermissionValidationService, SecurityService {
    private final Map<String, HostUser> users = new HashMap<>();
    private final ThreadLocal<HostUser> currentUser = new ThreadLocal<>();
    private final ThreadLocal<Deque<Permission>> escalations = ThreadLocal.withInitial(ArrayDeque::new);

    Users(List<HostUser> users) {
        users.forEach(user -> this.users.put(user.getName(), user));
    }

    HostUser authenticate(String name, String password) {
        HostUser user = users.get(name);
        return user != null && user.getPassword().equals(password) ? user : null;
    }

    @SneakyThrows
    <T> T runAs(ApplicationUser user, Callable<T> call) {
        HostUser previous = currentUser.get();
        currentUser.set((HostUser) user);
        try {
            return call.call();
        } finally {
            currentUser.set(previous);
        }
    }

    public ApplicationUser getCurrentUser() {
        return currentUser.get();
    }

    public ApplicationUser getUserByName(String name) {
        return users.get(name);
    }

    public boolean isUserInGroup(ApplicationUser user, String groupName) {
        return user != null && ((HostUser) user).getGroups().contains(groupName);
    }

    public void validateAuthenticated() {
        if (currentUser.get() == null) {
            throw new AuthorisationException("You are not signed in");
        }
    }

    public void validateForGlobal(Permission permission) {
        validate(permission);
    }

    public void validateForProject(Project project, Permission permission) {
        // The project is ignored, so the check passes or fails alike for every project, unlike
        // Bitbucket, which checks the permission on the given project.
        validate(permission);
    }

    public void validateForRepository(Repository repository, Permission permission) {
        // The repository is ignored here too, whereas Bitbucket checks the permission on that
        // repository and the project that holds it.
        validate(permission);
    }

    private void validate(Permission permission) {
        HostUser user = currentUser.get();
        if (!(user != null && user.isAdmin() || escalations.get().stream().anyMatch(p -> p.compareTo(permission) >= 0))) {
            throw new AuthorisationException("You need the " + permission + " permission");
        }
    }

    public EscalatedSecurityContext withPermission(Permission permission, String reason) {
        return new EscalatedSecurityContext() {
            public <T, E extends Throwable> T call(Operation<T, E> operation) throws E {
                Deque<Permission> granted = escalations.get();
                granted.push(permission);
                try {
                    return operation.perform();
                } finally {
                    granted.pop();
                }
            }
        };
    }
}

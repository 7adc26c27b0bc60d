// Stand-in for the host server's API: permission checks of the current user.
package com.atlassian.bitbucket.permission;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;

/** Each method throws {@link com.atlassian.bitbucket.AuthorisationException} when the permission is missing. */
public interface PermissionValidationService {

    void validateAuthenticated();

    void validateForGlobal(Permission permission);

    void validateForProject(Project project, Permission permission);

    void validateForRepository(Repository repository, Permission permission);
}

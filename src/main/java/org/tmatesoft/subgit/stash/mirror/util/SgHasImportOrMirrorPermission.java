/*
 * Web-fragment condition that decides whether the item it guards is shown to the current user.
 * Anonymous users never see it. On repository or project pages it reads the global authorisation
 * options. There it accepts repository or project admins when admin authorisation is on, then
 * falls back to import or mirror group membership when group authorisation is on. On other pages
 * only global admins pass.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import com.atlassian.bitbucket.AuthorisationException;
import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionValidationService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;

public class SgHasImportOrMirrorPermission implements Condition {

    private final AuthenticationContext authenticationContext;
    private final SgMirrorService mirrorService;
    private final PermissionValidationService permissionValidationService;
    private final UserService userService;

    public SgHasImportOrMirrorPermission(SgMirrorService mirrorService, AuthenticationContext authenticationContext, UserService userService, PermissionValidationService permissionValidationService) {
        this.mirrorService = mirrorService;
        this.authenticationContext = authenticationContext;
        this.userService = userService;
        this.permissionValidationService = permissionValidationService;
    }

    @Override
    public void init(Map<String, String> params) {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        try {
            // An unauthenticated request fails here and hides the item before any settings are
            // read.
            permissionValidationService.validateAuthenticated();
        } catch (AuthorisationException e) {
            return false;
        }

        boolean authorisationPassed = false;
        // Either key selects the scoped checks, even when its value is not a Repository or
        // Project.
        if (context.containsKey("repository") || context.containsKey("project")) {
            // Options are always read from the global scope, not from the repository's own
            // settings.
            SgSettingsSnapshot settings = mirrorService.createSettings(SgMirrorScope.global());
            final SgAuthorisationOptions options = settings.get(SgMirrorOption.AUTHORISATION_OPTIONS);
            if (options.isAdminAuthorisationEnabled()) {
                // A Repository in the context takes precedence, and when one is present the
                // project entry is not checked.
                if (context.containsKey("repository") && context.get("repository") instanceof Repository) {
                    Repository repository = (Repository) context.get("repository");
                    try {
                        permissionValidationService.validateForRepository(repository, Permission.REPO_ADMIN);
                        authorisationPassed = true;
                    } catch (AuthorisationException e) {
                        // go next
                    }
                } else if (context.containsKey("project") && context.get("project") instanceof Project) {
                    Project project = (Project) context.get("project");
                    try {
                        permissionValidationService.validateForProject(project, Permission.PROJECT_ADMIN);
                        authorisationPassed = true;
                    } catch (AuthorisationException e) {
                        // go next
                    }
                }
            }

            // Group membership is the fallback when the admin checks are off or failed. With both
            // flags off, a repository or project page never shows the item, even to global admins.
            if (!authorisationPassed) {
                if (options.isGroupAuthorisationEnabled()) {
                    String importGroup = options.getImportGroupName();
                    String mirrorGroup = options.getMirrorGroupName();

                    ApplicationUser user = authenticationContext.getCurrentUser();
                    // A null current user fails; belonging to either group is enough.
                    authorisationPassed = user != null && (userService.isUserInGroup(user, importGroup) || userService.isUserInGroup(user, mirrorGroup));
                }
            }
        } else {
            try {
                // Without a repository or project in the context, only global ADMIN permission
                // passes and the group settings are not consulted.
                permissionValidationService.validateForGlobal(Permission.ADMIN);
                authorisationPassed = true;
            } catch (AuthorisationException e) {
                // go next
            }
        }

        return authorisationPassed;
    }
}

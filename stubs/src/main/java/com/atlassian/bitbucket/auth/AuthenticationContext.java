// Stand-in for the host server's API: the user of the current request.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;

public interface AuthenticationContext {

    /** The user bound to the current thread, or null when signed out. */
    ApplicationUser getCurrentUser();
}

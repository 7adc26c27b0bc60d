// Stand-in for the host server's API: builds links to the host's pages.
package com.atlassian.bitbucket.nav;

public interface NavBuilder {

    Login login();

    interface Login {

        /** The page to return to after signing in. */
        Login next(String url);

        String buildRelative();
    }
}

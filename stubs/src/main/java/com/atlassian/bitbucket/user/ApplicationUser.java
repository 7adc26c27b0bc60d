// Stand-in for the host server's API: a user.
package com.atlassian.bitbucket.user;

public interface ApplicationUser {

    String getName();
}

// Stand-in for the host server's API: users and their groups.
package com.atlassian.bitbucket.user;

public interface UserService {

    ApplicationUser getUserByName(String name);

    boolean isUserInGroup(ApplicationUser user, String groupName);
}

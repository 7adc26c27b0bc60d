// Stand-in for the host server's API: runs operations with extra permissions.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.permission.Permission;

public interface SecurityService {

    EscalatedSecurityContext withPermission(Permission permission, String reason);
}

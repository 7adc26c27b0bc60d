// Stand-in for the host server's API: permissions, each implying the ones before it.
package com.atlassian.bitbucket.permission;

public enum Permission {
    REPO_ADMIN, PROJECT_ADMIN, ADMIN
}

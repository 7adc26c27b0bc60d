// Stand-in for the host server's API: a repository.
package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.project.Project;

public interface Repository {

    int getId();

    String getSlug();

    String getName();

    Project getProject();
}

// Stand-in for the host server's API: a project.
package com.atlassian.bitbucket.project;

public interface Project {

    int getId();

    String getKey();

    String getName();
}

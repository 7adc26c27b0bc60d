// Stand-in for the host server's API: project lookups; null when absent.
package com.atlassian.bitbucket.project;

public interface ProjectService {

    Project getById(int id);

    Project getByKey(String key);
}

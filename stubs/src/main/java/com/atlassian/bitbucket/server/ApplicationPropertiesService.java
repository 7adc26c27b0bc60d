// Stand-in for the host server's API: the host's directories.
package com.atlassian.bitbucket.server;

import com.atlassian.bitbucket.repository.Repository;

import java.io.File;

public interface ApplicationPropertiesService {

    File getHomeDir();

    File getDataDir();

    /** The bare Git repository of this repository, the same for its whole life. */
    File getRepositoryDir(Repository repository);
}

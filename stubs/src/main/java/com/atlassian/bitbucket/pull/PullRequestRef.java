// Stand-in for the host server's API: a source or target ref of a pull request.
package com.atlassian.bitbucket.pull;

import com.atlassian.bitbucket.repository.Repository;

public interface PullRequestRef {

    Repository getRepository();

    String getId();

    String getDisplayId();

    String getLatestCommit();
}

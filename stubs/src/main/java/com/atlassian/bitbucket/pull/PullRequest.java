// Stand-in for the host server's API: a pull request.
package com.atlassian.bitbucket.pull;

public interface PullRequest {

    PullRequestRef getToRef();
}

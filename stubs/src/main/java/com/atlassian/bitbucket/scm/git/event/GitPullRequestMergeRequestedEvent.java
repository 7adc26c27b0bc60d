// Stand-in for the host server's API: a pull request is about to be merged; a listener may cancel.
package com.atlassian.bitbucket.scm.git.event;

import com.atlassian.bitbucket.event.CancelableEvent;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.repository.Repository;

public class GitPullRequestMergeRequestedEvent extends CancelableEvent {
    private final PullRequest pullRequest;
    private final String mergeHash;

    public GitPullRequestMergeRequestedEvent(Object source, PullRequest pullRequest, String mergeHash) {
        super(source);
        this.pullRequest = pullRequest;
        this.mergeHash = mergeHash;
    }

    /** The target repository of the merge. */
    public Repository getRepository() {
        return pullRequest.getToRef().getRepository();
    }

    public PullRequest getPullRequest() {
        return pullRequest;
    }

    public String getMergeHash() {
        return mergeHash;
    }
}

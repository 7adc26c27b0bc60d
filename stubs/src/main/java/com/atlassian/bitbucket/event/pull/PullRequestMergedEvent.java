// Stand-in for the host server's API: a pull request was merged into its target repository.
package com.atlassian.bitbucket.event.pull;

import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;

import java.util.Collection;
import java.util.EventObject;

public class PullRequestMergedEvent extends EventObject {
    private final Repository repository;
    private final Collection<RefChange> refChanges;

    public PullRequestMergedEvent(Object source, Repository repository, Collection<RefChange> refChanges) {
        super(source);
        this.repository = repository;
        this.refChanges = refChanges;
    }

    public Repository getRepository() {
        return repository;
    }

    public Collection<RefChange> getRefChanges() {
        return refChanges;
    }
}

// Stand-in for the host server's API: a repository is about to be deleted; a listener may cancel.
package com.atlassian.bitbucket.event.repository;

import com.atlassian.bitbucket.event.CancelableEvent;
import com.atlassian.bitbucket.repository.Repository;

public class RepositoryDeletionRequestedEvent extends CancelableEvent {
    private final Repository repository;

    public RepositoryDeletionRequestedEvent(Object source, Repository repository) {
        super(source);
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }
}

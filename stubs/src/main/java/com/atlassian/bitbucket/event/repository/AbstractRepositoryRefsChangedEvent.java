// Stand-in for the host server's API: base of the ref-change events.
package com.atlassian.bitbucket.event.repository;

import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;

import java.util.Collection;
import java.util.EventObject;

public abstract class AbstractRepositoryRefsChangedEvent extends EventObject implements RepositoryRefsChangedEvent {
    private final Repository repository;
    private final Collection<RefChange> refChanges;

    protected AbstractRepositoryRefsChangedEvent(Object source, Repository repository, Collection<RefChange> refChanges) {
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

// Stand-in for the host server's API: a branch was deleted outside a push.
package com.atlassian.bitbucket.event.branch;

import com.atlassian.bitbucket.event.repository.AbstractRepositoryRefsChangedEvent;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;

import java.util.Collection;

public class BranchDeletedEvent extends AbstractRepositoryRefsChangedEvent {

    public BranchDeletedEvent(Object source, Repository repository, Collection<RefChange> refChanges) {
        super(source, repository, refChanges);
    }
}

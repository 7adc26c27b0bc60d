// Stand-in for the host server's API: a branch was moved to another commit outside a push.
package com.atlassian.bitbucket.event.branch;

import com.atlassian.bitbucket.event.repository.AbstractRepositoryRefsChangedEvent;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;

import java.util.Collection;

public class BranchChangedEvent extends AbstractRepositoryRefsChangedEvent {

    public BranchChangedEvent(Object source, Repository repository, Collection<RefChange> refChanges) {
        super(source, repository, refChanges);
    }
}

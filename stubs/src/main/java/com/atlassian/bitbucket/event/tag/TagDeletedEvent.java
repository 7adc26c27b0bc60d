// Stand-in for the host server's API: a tag was deleted outside a push.
package com.atlassian.bitbucket.event.tag;

import com.atlassian.bitbucket.event.repository.AbstractRepositoryRefsChangedEvent;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;

import java.util.Collection;

public class TagDeletedEvent extends AbstractRepositoryRefsChangedEvent {

    public TagDeletedEvent(Object source, Repository repository, Collection<RefChange> refChanges) {
        super(source, repository, refChanges);
    }
}

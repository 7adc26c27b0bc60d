// Stand-in for the host server's API: a tag was created outside a push.
package com.atlassian.bitbucket.event.tag;

import com.atlassian.bitbucket.event.repository.AbstractRepositoryRefsChangedEvent;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;

import java.util.Collection;

public class TagCreatedEvent extends AbstractRepositoryRefsChangedEvent {

    public TagCreatedEvent(Object source, Repository repository, Collection<RefChange> refChanges) {
        super(source, repository, refChanges);
    }
}

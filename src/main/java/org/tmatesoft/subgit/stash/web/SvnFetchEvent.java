/*
 * Repository refs-changed event that passes its source, repository and raw ref change collection
 * straight to the Bitbucket superclass and adds nothing else.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.bitbucket.event.repository.AbstractRepositoryRefsChangedEvent;
import com.atlassian.bitbucket.repository.Repository;

import java.util.Collection;

import javax.annotation.Nonnull;

public class SvnFetchEvent extends AbstractRepositoryRefsChangedEvent {

    public SvnFetchEvent(@Nonnull Object source,
                         @Nonnull Repository sourceRepository,
                         @Nonnull Collection refChanges) {
        super(source, sourceRepository, refChanges);
    }
}

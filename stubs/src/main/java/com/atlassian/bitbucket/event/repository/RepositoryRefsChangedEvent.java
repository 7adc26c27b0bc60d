// Stand-in for the host server's API: refs of a repository changed.
package com.atlassian.bitbucket.event.repository;

import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;

import java.util.Collection;

public interface RepositoryRefsChangedEvent {

    Repository getRepository();

    Collection<RefChange> getRefChanges();
}

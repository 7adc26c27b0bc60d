// Stand-in for the host server's API: a repository was renamed or moved to another project.
package com.atlassian.bitbucket.event.repository;

import com.atlassian.bitbucket.repository.Repository;

import java.util.EventObject;

public class RepositoryModifiedEvent extends EventObject {
    private final Repository oldValue;
    private final Repository newValue;

    public RepositoryModifiedEvent(Object source, Repository oldValue, Repository newValue) {
        super(source);
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Repository getRepository() {
        return newValue;
    }

    public Repository getOldValue() {
        return oldValue;
    }

    public Repository getNewValue() {
        return newValue;
    }
}

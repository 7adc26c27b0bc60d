// Stand-in for the host server's API: a project is about to be deleted; a listener may cancel.
package com.atlassian.bitbucket.event.project;

import com.atlassian.bitbucket.event.CancelableEvent;
import com.atlassian.bitbucket.project.Project;

public class ProjectDeletionRequestedEvent extends CancelableEvent {
    private final Project project;

    public ProjectDeletionRequestedEvent(Object source, Project project) {
        super(source);
        this.project = project;
    }

    public Project getProject() {
        return project;
    }
}

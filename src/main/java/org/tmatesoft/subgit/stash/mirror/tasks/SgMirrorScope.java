/*
 * Identifies what a mirror task applies to by a project id and a repository id, with -1 meaning
 * absent, so one value class serves global, project and repository scopes. Scopes are built
 * through the static factories, and parent() builds the project scope of a repository. includes
 * and parent form the tree global, project, repository that the SgTaskScope contract walks.
 * equals, hashCode and toString all depend on both ids.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;

import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScope;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsLevel;

/**
 * The global scope, a project, or a repository within its project. A repository scope carries its
 * project, so a repository moved to another project gets another scope.
 */
public class SgMirrorScope implements SgTaskScope {

    private static final long serialVersionUID = 1L;

    /**
     * -1 for the global scope; repositoryId is -1 for the global and project scopes.
     */
    private final int projectId;
    private final int repositoryId;

    /**
     * Private, so the id pairs come from the factories and parent; a repository id is then always
     * paired with its project's id.
     */
    private SgMirrorScope(int projectId, int repositoryId) {
        this.projectId = projectId;
        this.repositoryId = repositoryId;
    }

    public static SgMirrorScope global() {
        return new SgMirrorScope(-1, -1);
    }

    public static SgMirrorScope forProject(Project project) {
        // A null project or repository yields a null scope rather than an exception.
        return project == null ? null : new SgMirrorScope(project.getId(), -1);
    }

    public static SgMirrorScope forRepository(Repository repository) {
        // The project id is read from the repository at call time, so the same repository id under
        // another project makes an unequal scope.
        return repository == null ? null : new SgMirrorScope(repository.getProject().getId(), repository.getId());
    }

    public boolean isGlobal() {
        return projectId < 0;
    }

    public boolean isProject() {
        return projectId >= 0 && repositoryId < 0;
    }

    public boolean isRepository() {
        return repositoryId >= 0;
    }

    public int getProjectId() {
        return projectId;
    }

    public int getRepositoryId() {
        return repositoryId;
    }

    /**
     * The level that the scope's own configuration is kept at.
     */
    public SgSettingsLevel getSettingsType() {
        return SgSettingsLevel.USER;
    }

    @Override
    public boolean includes(SgTaskScope other) {
        if (!(other instanceof SgMirrorScope)) {
            return false;
        }
        SgMirrorScope scope = (SgMirrorScope) other;
        // Global includes every mirror scope, a project includes itself and its repositories, and
        // a repository includes only itself; e.g. P-1 includes P-1/R-2, but P-1/R-2 does not
        // include P-1 because 2 differs from -1.
        return isGlobal() || (projectId == scope.projectId && (isProject() || repositoryId == scope.repositoryId));
    }

    @Override
    public SgTaskScope parent() {
        if (isRepository()) {
            // P-1/R-2 gives P-1, P-1 gives global, and global gives null, which ends the walk.
            return new SgMirrorScope(projectId, -1);
        }
        return isProject() ? global() : null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SgMirrorScope && ((SgMirrorScope) other).projectId == projectId && ((SgMirrorScope) other).repositoryId == repositoryId;
    }

    @Override
    public int hashCode() {
        // Global hashes to 31 * -1 + -1 = -32.
        return 31 * projectId + repositoryId;
    }

    /**
     * "global", "P-1" or "P-1/R-2".
     */
    @Override
    public String toString() {
        if (isGlobal()) {
            return "global";
        }
        return "P-" + projectId + (isRepository() ? "/R-" + repositoryId : "");
    }
}

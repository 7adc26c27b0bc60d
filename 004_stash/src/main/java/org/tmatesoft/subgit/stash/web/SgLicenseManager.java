package org.tmatesoft.subgit.stash.web;

import com.atlassian.bitbucket.server.ApplicationPropertiesService;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskSchedulerService;

/**
 * The licence check. No licence source is available to the add-on, so it has no licence and runs
 * under the evaluation rules: a mirror of an SVN project of more than
 * EVALUATION_REPOSITORY_REVISIONS_LIMIT revisions is refused.
 */
public class SgLicenseManager {

    private static final long EVALUATION_REPOSITORY_REVISIONS_LIMIT = 1000;

    /** The repository directories of the mirrors installed or synced since the start. */
    private final Set<File> mirrors = ConcurrentHashMap.newKeySet();

    public SgLicenseManager(ApplicationPropertiesService applicationPropertiesService) {
    }

    public void onStart(SgTaskSchedulerService taskSchedulerService) {
        mirrors.clear();
    }

    public void onStop() {
        mirrors.clear();
    }

    public boolean hasLicense() {
        return false;
    }

    /**
     * Without a licence the add-on is being evaluated.
     */
    public boolean isEvaluation() {
        return !hasLicense();
    }

    public boolean isCheckRepositorySize() {
        return true;
    }

    public long getEvaluationRepositoryRevisionsLimit() {
        return EVALUATION_REPOSITORY_REVISIONS_LIMIT;
    }

    public void updateLicenseInfo(File repositoryDirectory) {
        mirrors.add(repositoryDirectory);
    }
}

package org.tmatesoft.subgit.stash.web;

import com.atlassian.bitbucket.server.ApplicationPropertiesService;

import java.io.File;

import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskSchedulerService;

/**
 * The licence check. No licence source is available to the add-on, so it has no licence and runs
 * under the evaluation rules: a mirror of an SVN project of more than
 * EVALUATION_REPOSITORY_REVISIONS_LIMIT revisions is refused.
 */
public class SgLicenseManager {

    private static final long EVALUATION_REPOSITORY_REVISIONS_LIMIT = 1000;

    public SgLicenseManager(ApplicationPropertiesService applicationPropertiesService) {
    }

    public void onStart(SgTaskSchedulerService taskSchedulerService) {
    }

    public void onStop() {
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

    /** Without a licence source there is nothing to record. */
    public void updateLicenseInfo(File repositoryDirectory) {
    }
}

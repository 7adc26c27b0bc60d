package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.util.Operation;

import java.io.Serializable;

import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsEditor;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgTextUtil;
import org.tmatesoft.translator.logging.SubgitLogger;

/**
 * Base of the mirror's tasks. The scheduler hands in the scope's settings snapshot; run, postRun
 * and rollback pass it on to runSecurely, postRunSecurely and rollbackSecurely inside the
 * escalated security context. Cancellation is polled through checkCancelled.
 */
public abstract class SgMirrorTask extends SgTask {

    private final EscalatedSecurityContext escalatedSecurityContext;

    private SgSettingsSnapshot runSettings;
    private SgSettingsEditor settingsEditor;

    protected SgMirrorTask(SgTaskScheduler scheduler, String name, SgMirrorScope scope, long timeToRun, Serializable parameters,
                           EscalatedSecurityContext escalatedSecurityContext) {
        super(scheduler, name, scope, timeToRun, parameters);
        this.escalatedSecurityContext = escalatedSecurityContext;
    }

    /**
     * Data other than a settings snapshot is applicable.
     */
    @Override
    public boolean isApplicableFor(Serializable data) {
        return !(data instanceof SgSettingsSnapshot) || isApplicableFor((SgSettingsSnapshot) data);
    }

    public boolean isApplicableFor(SgSettingsSnapshot settings) {
        return true;
    }

    /**
     * A failure marks the task for rollback.
     */
    @Override
    public void run(Serializable data) {
        runSettings = (SgSettingsSnapshot) data;
        SubgitLogger.setLogger(new SgTsLogger(getName(), getLogger()));
        try {
            runSecurely(() -> {
                runSecurely(runSettings);
                return null;
            });
        } catch (Throwable e) {
            setNeedsRollback(true);
            throw e;
        }
    }

    @Override
    public void postRun(Serializable data) {
        runSecurely(() -> {
            postRunSecurely((SgSettingsSnapshot) data);
            return null;
        });
    }

    @Override
    public void rollback(Serializable data) {
        rollback((SgSettingsSnapshot) data);
    }

    public void rollback(SgSettingsSnapshot settings) {
        runSecurely(() -> {
            rollbackSecurely(settings);
            return null;
        });
    }

    protected void runSecurely(SgSettingsSnapshot settings) {
    }

    protected void postRunSecurely(SgSettingsSnapshot settings) {
    }

    protected void rollbackSecurely(SgSettingsSnapshot settings) {
    }

    protected <T, E extends Throwable> T runSecurely(Operation<T, E> operation) throws E {
        return escalatedSecurityContext.call(operation);
    }

    /**
     * The settings the task was scheduled with, or else the scope's settings it runs on.
     */
    protected SgSettingsSnapshot getUserSettings() {
        Serializable parameters = super.getParameters();
        return parameters instanceof SgSettingsSnapshot ? (SgSettingsSnapshot) parameters : runSettings;
    }

    /**
     * One editor of the scope's settings for the whole run.
     */
    protected SgSettingsEditor getSettingsEditor() {
        if (settingsEditor == null) {
            settingsEditor = runSettings.editor();
        }
        return settingsEditor;
    }

    @Override
    protected String formatErrorMessage(String messageToFormat) {
        return SgTextUtil.formatErrorMessage(messageToFormat);
    }
}

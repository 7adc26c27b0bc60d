/*
 * Task that changes one repository setting in any stage. It backs up the configuration, sends
 * PAUSED through the paused-flag helper and any other setting through the settings editor, then
 * drops the backup. On failure, rollback restores the backup before the parent rollback runs.
 * After a run, it schedules a sync when the mirror is not paused and the fetch interval is
 * positive.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.bitbucket.user.EscalatedSecurityContext;

import java.io.Serializable;
import java.util.EnumSet;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSetting;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;

public class SgSetRepositoryOptionTask extends SgRepositoryTask {
    
    protected SgSetRepositoryOptionTask(SgTaskScheduler scheduler, String name, SgMirrorScope scope, long timeToRun, Serializable parameters,
        SgMirrorService mirrorService, EscalatedSecurityContext escalatedSecurityContext) {
        super(scheduler, name, scope, timeToRun, parameters, mirrorService, escalatedSecurityContext);
    }
    
    @Override
    protected EnumSet getApplicableStages() {
        return EnumSet.allOf(SgMirrorStage.class);
    }
    
    @Override
    protected SgSetOptionTaskParameters getParameters() {
        return (SgSetOptionTaskParameters)super.getParameters();
    }
    
    /**
     * Returns false for any other task.
     */
    @Override
    public boolean shouldCancel(SgTask otherTask) {
        return false;
    }
    
    @Override
    protected void runSecurely(final SgSettingsSnapshot parameters) {
        super.runSecurely(parameters);
        
        setProgressMessage("Changing repository configuration...", 100);
        
        backupConfiguration();
        
        SgSetOptionTaskParameters taskParameters = getParameters();
        
        SgSetting setting = taskParameters.getSetting();
        Object value = taskParameters.getValue();
        
        // PAUSED goes through setPaused so the scheduler hears of the change. Only Boolean.TRUE
        // pauses, so null or any non-Boolean value unpauses.
        if (SgMirrorOption.PAUSED.equals(setting)) {
            setPaused((Boolean.TRUE.equals(value)));
        } else {
            getSettingsEditor().set(setting, value);
            getSettingsEditor().save();
        }
        
        // Reached only if no step above threw; otherwise the backup is kept for rollback to
        // restore.
        getBackup().delete();
    }
    
    @Override
    protected void postRunSecurely(SgSettingsSnapshot parameters) {
        // Keep the history up to date if sync is enabled.
        if (! isPaused() && getUserSettings().get(SgMirrorOption.SVN_FETCH_INTERVAL) > 0) {
            schedule("sync");
        }
    }
    
    @Override
    public void rollback(SgSettingsSnapshot parameters) {
        getBackup().restore();
        
        super.rollback(parameters);
    }
    
}

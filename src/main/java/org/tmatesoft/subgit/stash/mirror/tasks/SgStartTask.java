/*
 * Task that starts import or synchronization for a repository in the PAUSED or CONFIGURED stage. A
 * configured repository first has its user configuration written and installed under a backup,
 * with a one-off refetch request honoured. Either stage then ends unpaused. Rollback restores the
 * backup and pauses again. A successful run that is still unpaused records the command's import
 * flag and schedules verify.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.bitbucket.user.EscalatedSecurityContext;

import java.io.Serializable;
import java.util.EnumSet;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;

public class SgStartTask extends SgRepositoryTask {
    
    /**
     * Selects the progress text and the IMPORT value written after a successful run.
     */
    private final boolean isStartImportCommand;
    
    public SgStartTask(
            SgTaskScheduler scheduler, 
            String name, 
            SgMirrorScope scope, 
            long timeToRun, 
            Serializable parameters,
            boolean isStartImportCommand,
            SgMirrorService mirrorService, 
            EscalatedSecurityContext escalatedSecurityContext) {
        super(scheduler, name, scope, timeToRun, parameters, mirrorService, escalatedSecurityContext);
        
        this.isStartImportCommand = isStartImportCommand;
    }
    
    @Override
    protected EnumSet getApplicableStages() {
        return EnumSet.of(SgMirrorStage.PAUSED, SgMirrorStage.CONFIGURED);
    }
    
    @Override
    protected void runSecurely(
            final SgSettingsSnapshot parameters) {
        super.runSecurely(parameters);
        
        if (isStartImportCommand()) {
            setProgressMessage("Starting import...", 100);
        } else {
            setProgressMessage("Starting synchronization...", 100);
        }
        
        if (getStage() == SgMirrorStage.CONFIGURED) {
            backupConfiguration();
            
            // Read before the flag is cleared below, so install still receives the request.
            boolean forceRefetch = getUserSettings().get(SgMirrorOption.FORCE_REFETCH);
            updateUserConfiguration(getUserSettings());
            
            getSettingsEditor().set(getUserSettings(), SgMirrorOption.USER);
            
            // The refetch request applies to this installation only.
            getSettingsEditor().set(SgMirrorOption.FORCE_REFETCH, false);
            
            // The editor's settings already hold FORCE_REFETCH as false; the saved request reaches
            // install separately as automaticRefetch.
            install(getSettingsEditor(), forceRefetch);
            getSettingsEditor().save();
            
            getBackup().delete();
        }
        
        // Runs for both stages; for PAUSED, this unpause is the only change.
        setPaused(false);
        setMessage(null);
    }
    
    private boolean isStartImportCommand() {
        return isStartImportCommand;
    }
    
    @Override
    protected void rollbackSecurely(SgSettingsSnapshot parameters) {
        getBackup().restore();
        setPaused(true);
    }
    
    @Override
    protected void postRunSecurely(SgSettingsSnapshot parameters) {
        if (getState() == SgTaskState.SUCCESS) {
            if (!isPaused()) {
                // setPaused(false) kept the old IMPORT value, so here the flag is set from the
                // command.
                setImportAndPaused(isStartImportCommand(), false);
                
                schedule("verify");
            }
        }
    }
    
}

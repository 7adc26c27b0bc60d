/*
 * Pauses synchronization for a mirror whose snapshot stage is INSTALLED. runSecurely lets the base
 * resolve the repository first, then sets PAUSED through setPaused, which keeps IMPORT and
 * notifies the scheduler only when the flag actually changes. Rollback clears the flag again, and
 * postRunSecurely reads the stored flag afterwards to decide whether sync is scheduled.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.bitbucket.user.EscalatedSecurityContext;

import java.io.Serializable;
import java.util.EnumSet;

import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;

/**
 * Pauses an installed mirror.
 */
public class SgStopTask extends SgRepositoryTask {
    
    public SgStopTask(SgTaskScheduler scheduler, String name, SgMirrorScope scope, long timeToRun, Serializable parameters,
            SgMirrorService mirrorService, EscalatedSecurityContext escalatedSecurityContext) {
        super(scheduler, name, scope, timeToRun, parameters, mirrorService, escalatedSecurityContext);
    }
    
    @Override
    protected EnumSet getApplicableStages() {
        // Snapshots in the PAUSED or CONFIGURED stage fail isApplicableFor, so this task is never
        // applicable to them.
        return EnumSet.of(SgMirrorStage.INSTALLED);
    }
    
    @Override
    protected void runSecurely(final SgSettingsSnapshot parameters) {
        super.runSecurely(parameters);
        
        setProgressMessage("Pausing synchronization...", 100);
        
        // If PAUSED is already true, nothing is written and the scheduler is not notified.
        setPaused(true);
        
        setMessage(null);
    }
    
    @Override
    protected void rollbackSecurely(SgSettingsSnapshot parameters) {
        // Undoing a stop unpauses the mirror again.
        setPaused(false);
    }
    
    @Override
    protected void postRunSecurely(SgSettingsSnapshot parameters) {
        // If the mirror ended up unpaused, for example after a rollback, sync is scheduled again.
        if (!isPaused()) {
            schedule("sync");
        }
    }
    
}

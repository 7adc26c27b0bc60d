/*
 * A setting change that is not tied to one repository. runSecurely runs the base setup, shows a
 * progress message, then reads the setting and value from the task parameters and hands them to
 * the settings editor, saving straight away. Unlike the repository variant, this class takes no
 * backup and overrides neither rollback nor post-run scheduling.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.bitbucket.user.EscalatedSecurityContext;

import java.io.Serializable;

import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSetting;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;

/**
 * Applies one setting change taken from SgSetOptionTaskParameters and saves it.
 */
public class SgSetOptionTask extends SgMirrorTask {
    
    protected SgSetOptionTask(SgTaskScheduler scheduler, String name, SgMirrorScope scope, long timeToRun, Serializable parameters,
        EscalatedSecurityContext escalatedSecurityContext) {
        super(scheduler, name, scope, timeToRun, parameters, escalatedSecurityContext);
    }
    
    @Override
    protected SgSetOptionTaskParameters getParameters() {
        // Throws ClassCastException if the task was built with parameters of any other type.
        return (SgSetOptionTaskParameters)super.getParameters();
    }
    
    @Override
    public boolean shouldCancel(SgTask otherTask) {
        // Always false, whatever the other task is.
        return false;
    }
    
    @Override
    protected void runSecurely(final SgSettingsSnapshot parameters) {
        super.runSecurely(parameters);
        
        setProgressMessage("Changing configuration...", 100);
        
        SgSetOptionTaskParameters taskParameters = getParameters();
        
        SgSetting setting = taskParameters.getSetting();
        Object value = taskParameters.getValue();
        
        // The value is stored as given; nothing here checks it against the setting's type.
        getSettingsEditor().set(setting, value);
        // Saved in the same run as the set, with nothing between them that could fail.
        getSettingsEditor().save();
    }
    
}

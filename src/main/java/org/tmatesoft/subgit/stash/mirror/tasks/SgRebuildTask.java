/*
 * Runs a mirror rebuild while the mirror is installed or paused. runSecurely backs up the
 * configuration, rebuilds from the revision in the stored verify info when one exists, then
 * discards the backup. postRunSecurely clears that info on success and always queues a verify
 * task, and rollback restores the backup.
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
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsEditor;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgVerifyInfo;

public class SgRebuildTask extends SgRepositoryTask {

	public SgRebuildTask(SgTaskScheduler scheduler, String name, SgMirrorScope scope, long timeToRun, Serializable parameters, SgMirrorService mirrorService, EscalatedSecurityContext escalatedSecurityContext) {
		super(scheduler, name, scope, timeToRun, parameters, mirrorService, escalatedSecurityContext);
	}
	
	@Override
	protected EnumSet<SgMirrorStage> getApplicableStages() {
		return EnumSet.of(SgMirrorStage.INSTALLED, SgMirrorStage.PAUSED);
	}

	@Override
	protected void runSecurely(SgSettingsSnapshot userSettings) {
		super.runSecurely(userSettings);
		
		setProgressMessage("Preparing rebuild...", 100);
		
		// The backup must exist before rebuild; if rebuild throws, the delete below is skipped and
		// rollback can restore it.
		backupConfiguration();
		
		SgVerifyInfo verifyInfo = getUserSettings().get(SgMirrorOption.VERIFY_INFO);
		if (verifyInfo != null) {
			rebuild(getSettingsEditor(), verifyInfo.getRebuildRevision());
		}
		
		getBackup().delete();
		
		setMessage("Mirror is ready for rebuild");
	}
	
	@Override
	protected void postRunSecurely(SgSettingsSnapshot userSettings) {
		// Verify info is cleared only on SUCCESS; any other state leaves the stored rebuild
		// revision in place.
		if (getState() == SgTaskState.SUCCESS) {
			//clear verify info
			SgSettingsEditor settingsEditor = getSettingsEditor();
			settingsEditor.set(SgMirrorOption.VERIFY_INFO, null);
			settingsEditor.save();
		}
		
		if (isPaused()) {
			setImportAndPaused(true, false);
		}
		
		//always execute verify
		schedule("verify");
	}
	
	@Override
	public void rollback(SgSettingsSnapshot userSettings) {
		// The backup is restored first, then the base class rolls back.
		getBackup().restore();
		super.rollback(userSettings);
	}
	
}

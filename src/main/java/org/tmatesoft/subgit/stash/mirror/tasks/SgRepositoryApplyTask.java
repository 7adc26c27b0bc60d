/*
 * Applies edited user settings to a mirror in the installed, configured or paused stage.
 * runSecurely backs up the configuration, stores the new settings, installs unless the stage is
 * CONFIGURED, saves and drops the backup; rollback restores that backup. postRunSecurely then may
 * queue a verify task.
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

public class SgRepositoryApplyTask extends SgRepositoryTask {

	public SgRepositoryApplyTask(SgTaskScheduler scheduler, String name, SgMirrorScope scope, long timeToRun, Serializable parameters, SgMirrorService mirrorService, EscalatedSecurityContext escalatedSecurityContext) {
		super(scheduler, name, scope, timeToRun, parameters, mirrorService, escalatedSecurityContext);
	}

	@Override
	protected EnumSet<SgMirrorStage> getApplicableStages() {
		return EnumSet.of(SgMirrorStage.INSTALLED, SgMirrorStage.CONFIGURED, SgMirrorStage.PAUSED);
	}

	@Override
	protected void runSecurely(SgSettingsSnapshot userSettings) {
		super.runSecurely(userSettings);
		
		setProgressMessage("Applying configuration...", 100);
		
		backupConfiguration();
		
		SgSettingsSnapshot newSettingsSnapshot = getUserSettings();

		// Read before the editor resets it to false below, so a forced refetch applies to this run
		// only.
		boolean forceRefetch = newSettingsSnapshot.get(SgMirrorOption.FORCE_REFETCH);

		updateUserConfiguration(newSettingsSnapshot);
		
		getSettingsEditor().set(newSettingsSnapshot, SgMirrorOption.USER);
		getSettingsEditor().set(SgMirrorOption.FORCE_REFETCH, false);
		
		// A CONFIGURED mirror only gets its settings saved; other stages also install, using the
		// flag read above.
		if (getStage() != SgMirrorStage.CONFIGURED) {
			install(getSettingsEditor(), forceRefetch);
		}
		
		getSettingsEditor().save();
		getBackup().delete();
		
		setMessage("Configuration changes applied");
	}
	
	@Override
	protected void postRunSecurely(SgSettingsSnapshot userSettings) {
		if (!isPaused()) {
			SgSettingsSnapshot snapshot = getUserSettings();
			int svnFetchInterval = snapshot.get(SgMirrorOption.SVN_FETCH_INTERVAL);
			// Verify is queued only when not paused and the interval is positive; after a FAILED
			// run it is timed one second (1000 ms) from now, otherwise -1 is passed.
			if (svnFetchInterval > 0) {
				schedule("verify", getState() == SgTaskState.FAILED
						? System.currentTimeMillis() + 1000L
						: -1L);
			}
		}
	}
	
	@Override
	public void rollback(SgSettingsSnapshot userSettings) {
		getBackup().restore();
		super.rollback(userSettings);
	}

}

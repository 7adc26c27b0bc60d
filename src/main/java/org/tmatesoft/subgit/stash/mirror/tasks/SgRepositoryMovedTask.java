/*
 * Moves mirror state from this scope to a target scope given as the task parameters. shouldCancel
 * records the run time of any pending "sync" task, runSecurely saves the settings passed in under
 * the target scope, and postRunSecurely bootstraps the target and re-creates that sync there.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.bitbucket.user.EscalatedSecurityContext;

import java.io.Serializable;

import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;

/**
 * Copies this scope's settings to the target scope passed as parameters and bootstraps the
 * scheduler there.
 */
public class SgRepositoryMovedTask extends SgMirrorTask {

	/**
	 * Run time of the last "sync" task seen by shouldCancel; with several, the last one wins.
	 */
	private long syncTime;
	private final SgMirrorService mirrorService;

	protected SgRepositoryMovedTask(SgTaskScheduler scheduler, String name, SgMirrorScope scope, long timeToRun, Serializable parameters, SgMirrorService mirrorService, EscalatedSecurityContext escalatedSecurityContext) {
		super(scheduler, name, scope, timeToRun, parameters, escalatedSecurityContext);
		this.mirrorService = mirrorService;
		// Zero means no pending sync was seen.
		syncTime = 0;
	}

	@Override 
	public boolean shouldCancel(SgTask task) {
		if (task.getName().equals("sync")) {
			syncTime = task.getTimeToRun();
		}
		// Returns true for every task, so none is spared; only the sync time is kept.
		return true;
	}

	@Override
	protected void runSecurely(SgSettingsSnapshot userSettings) {
		// Parameters must hold an SgMirrorScope, or this cast throws ClassCastException.
		SgMirrorScope toScope = (SgMirrorScope) getParameters();
		mirrorService.createSettings(toScope).editor().set(userSettings).save();
		getLogger().info("settings for " + getScope() + " copied to " + toScope);
	}

	@Override
	protected void postRunSecurely(SgSettingsSnapshot userSettings) {
		SgMirrorScope toScope = (SgMirrorScope) getParameters();
		getScheduler().bootstrap(toScope, SgBootstrapSchedule.scheduled());
		// A sync whose run time is 0 looks the same as no sync and is not carried over.
		if (syncTime != 0) {
			getLogger().info("sync for " + getScope() + " will be rescheduled for " + toScope);
			// Sync keeps its original run time under the target scope.
			getScheduler().schedule(toScope, "sync", syncTime, null);
		}
		// The parent post-run step comes after the target scope is bootstrapped.
		super.postRunSecurely(userSettings);
	}

}

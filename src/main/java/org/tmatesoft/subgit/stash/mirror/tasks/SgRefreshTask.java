/*
 * Reads every ref of the repository's Git directory and hands the list to the mirror service's
 * forceRepositoryRefresh; it applies only to the two external stages.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.a.a.a.d.N;
import com.a.a.a.d.U;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.translator.e.i;

public class SgRefreshTask extends SgRepositoryTask {

	public SgRefreshTask(SgTaskScheduler scheduler, String name,
			SgMirrorScope scope, long timeToRun, Serializable parameters,
			SgMirrorService mirrorService, EscalatedSecurityContext escalatedSecurityContext) {
		super(scheduler, name, scope, timeToRun, parameters, mirrorService, escalatedSecurityContext);
	}
	
	@Override
	protected EnumSet<SgMirrorStage> getApplicableStages() {
		return EnumSet.of(SgMirrorStage.EXTERNAL_LOCAL, SgMirrorStage.EXTERNAL_REMOTE);
	}
	
	@Override
	protected void runSecurely(SgSettingsSnapshot userSettings) {
		super.runSecurely(userSettings);
		updateAllReferences();
	}
	
	private void updateAllReferences() {
		Repository gitRepository = getMirrorService().createGitRepository(getRepositoryDirectory());
		
		// An empty repository still yields a call below, with an empty list.
		List<i> data = new ArrayList<i>();
		try {
			Map<String, Ref> refsByName = gitRepository.getAllRefs();
			for (String refName : refsByName.keySet()) {
				Ref ref = refsByName.get(refName);
				// When N.b returns null, N.a() is used instead; the same value fills both revision
				// arguments of each entry.
				N revisionId = N.b(ref.getObjectId());
				data.add(new i(U.b(refName), 
						revisionId != null 
							? revisionId 
							: N.a(), 
							revisionId != null 
								? revisionId
								: N.a()));
			}
			
		} finally {
			// Closing in finally releases the repository even when reading refs throws; the
			// refresh call runs only after it is closed and all refs were read.
			gitRepository.close();
		}
		
		getMirrorService().forceRepositoryRefresh(getRepository(), data);
	}

}

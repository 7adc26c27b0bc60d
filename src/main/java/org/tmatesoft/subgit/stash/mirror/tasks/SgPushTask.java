package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.bitbucket.user.EscalatedSecurityContext;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.ISgConsole;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.web.hooks.SgExtendedPostReceiveHook;
import org.tmatesoft.subgit.stash.web.hooks.SgExtendedPreReceiveHook;
import org.tmatesoft.translator.e.b;
import org.tmatesoft.translator.k.s;

/**
 * Runs the commands that SgPushTaskParameters gives for the mirror's stage: a sync of the pushed
 * ref deltas, or a plain sync, into an installed mirror; the pre- or post-receive hook process, or
 * a fetch, for an external one. Progress goes to the parameters' console, and a failure fails the
 * task with its message, which the hook shows to the pushing client.
 */
public class SgPushTask extends SgSyncTask {

    public SgPushTask(SgTaskScheduler scheduler, String name, SgMirrorScope scope, long timeToRun, Serializable parameters,
                      SgMirrorService mirrorService, EscalatedSecurityContext escalatedSecurityContext) {
        super(scheduler, name, scope, timeToRun, parameters, mirrorService, escalatedSecurityContext);
    }

    @Override
    protected SgPushTaskParameters getParameters() {
        return (SgPushTaskParameters) super.getParameters();
    }

    @Override
    protected EnumSet getApplicableStages() {
        return EnumSet.of(SgMirrorStage.INSTALLED, SgMirrorStage.EXTERNAL_LOCAL, SgMirrorStage.EXTERNAL_REMOTE);
    }

    /**
     * A push waits for whatever runs or is queued in its scope.
     */
    @Override
    public boolean shouldCancel(SgTask task) {
        return false;
    }

    @Override
    protected void runSyncCommands(SgSettingsSnapshot settings) {
        ISgConsole console = getParameters().getConsole();
        // Events that carry no ref deltas leave them unset.
        Collection deltas = getParameters().getRefDeltas() != null ? getParameters().getRefDeltas() : Collections.emptyList();
        try {
            for (SgPushTaskParameters.Command command : getParameters().getCommandsFor(getStage())) {
                checkCancelled();
                switch (command) {
                    case SYNC_WITH_DELTAS:
                        console.println("Sending pushed changes to Subversion...");
                        doSync(settings, deltas);
                        break;
                    case SYNC:
                        console.println("Synchronizing with Subversion...");
                        doSync(settings, Collections.emptyList());
                        break;
                    case PRE_RECEIVE:
                        new SgExtendedPreReceiveHook(createProcessEnvironment(console), new b(createProxyRepository(settings)), deltas).a();
                        break;
                    case POST_RECEIVE:
                        new SgExtendedPostReceiveHook(createProcessEnvironment(console), new b(createProxyRepository(settings)), deltas).a();
                        break;
                    case FETCH:
                        console.println("Fetching from Subversion...");
                        createProxySync(settings).a(this, Collections.emptyList());
                        break;
                }
            }
        } finally {
            console.flush();
        }
    }

    private s createProcessEnvironment(ISgConsole console) {
        return console.createProcessEnvironment(getMirrorService().getPlatform());
    }

    /**
     * Unlike a sync, a push schedules nothing afterwards.
     */
    @Override
    public void postRunSecurely(SgSettingsSnapshot settings) {
    }
}

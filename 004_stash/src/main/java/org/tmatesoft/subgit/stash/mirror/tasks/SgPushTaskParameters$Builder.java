package org.tmatesoft.subgit.stash.mirror.tasks;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.ISgConsole;
import org.tmatesoft.translator.e.i;

/**
 * build hands over this map itself, so commands added afterwards also appear in the built
 * parameters.
 */
public class SgPushTaskParameters$Builder {
	
	private ISgConsole console;
	private Collection<i> refDeltas;
	private Map<SgMirrorStage, List<SgPushTaskParameters$Command>> commands = new HashMap<
		SgMirrorStage, List<SgPushTaskParameters$Command>
		>();
	
	public SgPushTaskParameters$Builder setConsole(ISgConsole console) { this.console = console; return this; }
	public SgPushTaskParameters$Builder setRefDeltas(Collection<i> refDeltas) { this.refDeltas = refDeltas; return this; }
	
	public SgPushTaskParameters$Builder addCommandFor(SgMirrorStage stage, SgPushTaskParameters$Command command) { 
		// Lists are created per stage on first use, so unused stages stay absent and
		// getCommandsFor returns empty.
		if (!commands.containsKey(stage)) { commands.put(stage, new LinkedList<SgPushTaskParameters$Command>()); }
		commands.get(stage).add(command);
		return this; 
	}
	
	public SgPushTaskParameters build() {
		return new SgPushTaskParameters(console, refDeltas, commands);
	}

}

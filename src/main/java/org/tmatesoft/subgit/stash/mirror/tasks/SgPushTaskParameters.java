/*
 * Carries a push task's inputs: a console, ref deltas and per-stage command lists. The Builder
 * groups commands by stage into the map that getCommandsFor later reads. Serialization writes only
 * commands and deltas, so a deserialized instance has a null console until setConsole is called.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.ISgConsole;
import org.tmatesoft.translator.e.i;

public class SgPushTaskParameters implements Externalizable {

	private static final long serialVersionUID = 1L;
	
	private ISgConsole console;
	
	private Collection<i> refDeltas;
	private Map<SgMirrorStage, List<Command>> commands;
	
	public SgPushTaskParameters() {
		//for Externalizable
		this.console = null;
	}
	
	public SgPushTaskParameters(
			ISgConsole console, 
			Collection<i> refDeltas, 
			Map<SgMirrorStage, List<Command>> commands) {
		this.console = console;
		this.refDeltas = refDeltas;
		this.commands = commands;
	}
	
	public ISgConsole getConsole() {
		return console;
	}
	
	public void setConsole(ISgConsole console) {
		this.console = console;
	}
	
	public Collection<i> getRefDeltas() {
		return refDeltas;
	}
	
	/**
	 * Absent stages yield an immutable empty list, never null; otherwise the stored list itself is
	 * returned.
	 */
	public List<Command> getCommandsFor(SgMirrorStage stage) {
		List<Command> stageCommands = commands.get(stage);
		return stageCommands != null
				? stageCommands
				: Collections.<Command>emptyList();
	}

	@Override
	public void writeExternal(ObjectOutput out) {
		try { 
			out.writeObject(commands);
			
			// The count goes first, boxed as an Integer, so readExternal knows how many delta
			// strings follow; both methods must keep this order.
			out.writeObject(refDeltas.size());
			for (i refDelta : refDeltas) {
				out.writeObject(refDelta.h());
			}
			
		} catch (Throwable e) { throw propagate(e); }
	}

	@Override
	public void readExternal(ObjectInput in) {
		try {
			commands = (Map<SgMirrorStage, List<Command>>) in.readObject();
			
			int refDeltasSize = (Integer) in.readObject();
			refDeltas = new ArrayList<i>();
			for (int index = 0; index < refDeltasSize; index++) { 
				refDeltas.add(i.b((String) in.readObject()));
			}
		} catch (Throwable e) { throw propagate(e); }
	}
	
	public static Builder builder() {
		return new Builder();
	}

	// rethrows any throwable without wrapping it
	private static <T extends Throwable> RuntimeException propagate(Throwable thrown) throws T {
		// The unchecked, erased cast lets checked exceptions like IOException escape methods
		// declaring none; the return type just allows writing throw propagate(e).
		throw (T) thrown;
	}

	public static class Builder {
	
		private ISgConsole console;
		private Collection<i> refDeltas;
		private Map<SgMirrorStage, List<Command>> commands = new HashMap<
			SgMirrorStage, List<Command>
			>();
	
		public Builder setConsole(ISgConsole console) { this.console = console; return this; }
		public Builder setRefDeltas(Collection<i> refDeltas) { this.refDeltas = refDeltas; return this; }
	
		public Builder addCommandFor(SgMirrorStage stage, Command command) { 
			// The first command for a stage creates its LinkedList, so repeated stages append
			// instead of replacing.
			if (!commands.containsKey(stage)) { commands.put(stage, new LinkedList<Command>()); }
			commands.get(stage).add(command);
			return this; 
		}
	
		public SgPushTaskParameters build() {
			// The builder's map is passed as is, so commands added after build also show up in the
			// built object.
			return new SgPushTaskParameters(console, refDeltas, commands);
		}

	}

	public enum Command { SYNC_WITH_DELTAS, SYNC, PRE_RECEIVE, FETCH, POST_RECEIVE }

}

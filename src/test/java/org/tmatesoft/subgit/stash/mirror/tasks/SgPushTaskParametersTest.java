/*
 * Builds SgPushTaskParameters with a console, two ref deltas and commands for two stages, then
 * round-trips it through Java serialization. Commands keep the order they were added in for each
 * stage, and a stage without commands gives an empty list both before and after the trip. The
 * deltas compare equal after the trip, while the console comes back null.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.a.a.a.d.N;
import com.a.a.a.d.U;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTsConsole;
import org.tmatesoft.subgit.stash.mirror.tasks.SgPushTaskParameters.Command;
import org.tmatesoft.translator.e.i;

public class SgPushTaskParametersTest {

    /** Commands per stage in the order added, none for other stages; they and the deltas, not the console, cross the cluster. */
    @Test
    public void commandsPerStageSurviveSerialization() throws Exception {
        // The deltas list is kept so it can be compared with the deserialized copy's deltas.
        List<i> deltas = List.of(new i(U.b("refs/heads/master"), N.b("1111111111111111111111111111111111111111"), N.a()),
                new i(U.b("refs/tags/v1"), N.a(), N.b("2222222222222222222222222222222222222222")));
        SgPushTaskParameters parameters = SgPushTaskParameters.builder()
                .setConsole(new SgTsConsole(null))
                .setRefDeltas(deltas)
                .addCommandFor(SgMirrorStage.INSTALLED, Command.SYNC_WITH_DELTAS)
                .addCommandFor(SgMirrorStage.EXTERNAL_REMOTE, Command.PRE_RECEIVE)
                .addCommandFor(SgMirrorStage.INSTALLED, Command.SYNC)
                .build();
        // PAUSED was given no command, so it answers an empty list rather than null even before
        // serialization.
        assertEquals(List.of(), parameters.getCommandsFor(SgMirrorStage.PAUSED));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Try-with-resources closes the ObjectOutputStream, so every byte is flushed into the
        // buffer before toByteArray reads it.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(parameters);
        }
        SgPushTaskParameters copy = (SgPushTaskParameters) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // SYNC_WITH_DELTAS comes before SYNC, in the order of the addCommandFor calls, though an
        // EXTERNAL_REMOTE command was added between them.
        assertEquals(List.of(Command.SYNC_WITH_DELTAS, Command.SYNC), copy.getCommandsFor(SgMirrorStage.INSTALLED));
        assertEquals(List.of(Command.PRE_RECEIVE), copy.getCommandsFor(SgMirrorStage.EXTERNAL_REMOTE));
        assertEquals(List.of(), copy.getCommandsFor(SgMirrorStage.EXTERNAL_LOCAL));
        // Wrapping the copy's deltas in an ArrayList makes this a List equality by element,
        // whatever collection type getRefDeltas returns.
        assertEquals(deltas, new ArrayList<>(copy.getRefDeltas()));
        // The console is not carried across the serialization, so the copy has none.
        assertNull(copy.getConsole());
    }
}

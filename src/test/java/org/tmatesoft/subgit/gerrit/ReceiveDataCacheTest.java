/*
 * Checks that ReceiveDataCache keeps a ReceivePack registered under a list of receive commands, so
 * the same pack is found by those commands after the JVM has been asked to collect garbage.
 */
package org.tmatesoft.subgit.gerrit;

import static org.junit.Assert.assertSame;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.internal.storage.dfs.DfsRepositoryDescription;
import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.eclipse.jgit.transport.ReceivePack;
import org.junit.Test;

public class ReceiveDataCacheTest {

    /** A registered pack that is still in use is found after a garbage collection. */
    @Test
    public void registeredPackSurvivesGarbageCollection() throws Exception {
        ReceivePack pack = new ReceivePack(new InMemoryRepository(new DfsRepositoryDescription("repo")));
        List<ReceiveCommand> commands = Collections.singletonList(
                new ReceiveCommand(ObjectId.zeroId(), ObjectId.fromString("1111111111111111111111111111111111111111"), "refs/heads/master"));
        ReceiveDataCache cache = new ReceiveDataCache();
        cache.registerReceiveData(pack, commands);

        // The probe object is only weakly reachable, so once it is cleared a collection has run;
        // the loop stops after 50 rounds of about 10 ms even if it has not.
        WeakReference<Object> probe = new WeakReference<Object>(new Object());
        for (int i = 0; i < 50 && probe.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        // assertSame requires the very instance that was registered, not merely an equal pack.
        assertSame(pack, cache.getReceivePack(commands));
    }
}

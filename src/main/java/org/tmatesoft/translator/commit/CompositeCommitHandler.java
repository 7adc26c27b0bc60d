/*
 * Fans one commit out to several CommitHandlers in list order. combine removes every
 * CommitHandler.DUMMY by identity and returns the only remaining handler itself when exactly one
 * is left; otherwise it wraps the remaining handlers in a composite. A null list gives DUMMY.
 */
package org.tmatesoft.translator.commit;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompositeCommitHandler implements CommitHandler {

    public static CommitHandler combine(CommitHandler... handlers) {
        return combine(Arrays.asList(handlers));
    }

    @NotNull
    public static CommitHandler combine(List<CommitHandler> handlers) {
        if (handlers == null) {
            return CommitHandler.DUMMY;
        }

        List<CommitHandler> nonDummyHandlers = handlers.stream().filter(h -> h != CommitHandler.DUMMY).collect(Collectors.toList());
        // With no handlers left, the result is an empty composite whose handleCommit does nothing,
        // not DUMMY.
        if (nonDummyHandlers.size() == 1) {
            return nonDummyHandlers.get(0);
        }

        return new CompositeCommitHandler(nonDummyHandlers);
    }

    final private List<CommitHandler> handlers;

    private CompositeCommitHandler(List<CommitHandler> handlers) {
        this.handlers = handlers;
    }

    @Override
    public void handleCommit(@NotNull File directory, @NotNull ObjectId commitId, @NotNull PersonIdent author, @Nullable String upstreamId) {
        // A handler that throws stops the handlers after it.
        for (CommitHandler handler : handlers) {
            handler.handleCommit(directory, commitId, author, upstreamId);
        }
    }
}

/*
 * Pre-receive hook of type h whose ref deltas are supplied by the caller rather than parsed. The
 * deltas are copied into a new list at construction, so later changes to the caller's collection
 * do not reach the hook. It also overrides configureHookProcess to set up file logging under the
 * name pre-receive-hook.
 */
package org.tmatesoft.subgit.stash.web.hooks;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.b.G;
import org.tmatesoft.translator.e.b;
import org.tmatesoft.translator.e.h;
import org.tmatesoft.translator.logging.SubgitLogger;
import org.tmatesoft.translator.k.s;

public class SgExtendedPreReceiveHook extends h {

    @NotNull
    private final List refDeltas;

    public SgExtendedPreReceiveHook(@NotNull s settings,
                                    @NotNull b request,
                                    @NotNull Collection deltas) {
        super(settings, request);
        this.refDeltas = new ArrayList(deltas);
    }

    @NotNull
    @Override
    protected List parseRefDeltas() {
        // Returns the internal list itself, so a caller that modifies it changes the hook's
        // deltas.
        return refDeltas;
    }

    // logs the hook process into a file
    @Override
    protected void configureHookProcess(File hook, G env) {
        // Logs at Level.ALL to a file logger named pre-receive-hook at the location given by
        // env.g(); the hook file argument is not used.
        SubgitLogger.configureFileLogger("pre-receive-hook", env.g(), Level.ALL, true, true);
    }

}

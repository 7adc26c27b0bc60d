/*
 * Post-receive hook of type e whose ref deltas are supplied by the caller rather than parsed. The
 * deltas are copied into a new list at construction, so later changes to the caller's collection
 * do not reach the hook.
 */
package org.tmatesoft.subgit.stash.web.hooks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.e.b;
import org.tmatesoft.translator.e.e;
import org.tmatesoft.translator.k.s;

public class SgExtendedPostReceiveHook extends e {

    @NotNull
    private final List refDeltas;

    public SgExtendedPostReceiveHook(@NotNull s settings,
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
}

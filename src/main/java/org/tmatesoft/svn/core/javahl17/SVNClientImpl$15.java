/*
 * Builds four lookup tables, one per enum type (checksum kind, conflict choice, revision kind,
 * depth), that turn a constant's ordinal into a fixed case number starting at 1. Each table is
 * sized from its enum's values(), so every ordinal is a valid index, and a slot left unfilled
 * holds 0. The static block fills the tables once, when the class is first initialised, and
 * nothing writes to them after that.
 */
package org.tmatesoft.svn.core.javahl17;

import org.apache.subversion.javahl.ConflictResult;
import org.apache.subversion.javahl.types.Depth;
import org.apache.subversion.javahl.types.Revision;
import org.tmatesoft.svn.core.wc2.SvnChecksum;

/* synthetic */ class SVNClientImpl$15 {
    /**
     * Maps a depth's ordinal to 1 through 5: empty 1, exclude 2, files 3, immediates 4, infinity
     * 5.
     */
    static final /* synthetic */ int[] $SwitchMap$org$apache$subversion$javahl$types$Depth;
    /**
     * Maps a revision kind's ordinal to 1 through 8, with unspecified last at 8.
     */
    static final /* synthetic */ int[] $SwitchMap$org$apache$subversion$javahl$types$Revision$Kind;
    /**
     * Maps a conflict choice's ordinal to 1 through 7, from chooseBase 1 to postpone 7.
     */
    static final /* synthetic */ int[] $SwitchMap$org$apache$subversion$javahl$ConflictResult$Choice;
    /**
     * Unlike the other three tables, this one is allocated at its declaration, so it exists before
     * the static block runs and only needs its two entries set there.
     */
    static final /* synthetic */ int[] $SwitchMap$org$tmatesoft$svn$core$wc2$SvnChecksum$Kind = new int[SvnChecksum.Kind.values().length];

    static {
        // Each entry gets its own try so that a constant missing from the enum at run time throws
        // NoSuchFieldError for that entry alone. Its slot stays 0 and the later entries are still
        // filled.
        try {
            $SwitchMap$org$tmatesoft$svn$core$wc2$SvnChecksum$Kind[SvnChecksum.Kind.md5.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$org$tmatesoft$svn$core$wc2$SvnChecksum$Kind[SvnChecksum.Kind.sha1.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        // Allocation must come before the writes below, or they would index a null array; the
        // length of values() leaves room for every ordinal.
        $SwitchMap$org$apache$subversion$javahl$ConflictResult$Choice = new int[ConflictResult.Choice.values().length];
        try {
            $SwitchMap$org$apache$subversion$javahl$ConflictResult$Choice[ConflictResult.Choice.chooseBase.ordinal()] = 1;
        } catch (NoSuchFieldError e3) {
        }
        try {
            $SwitchMap$org$apache$subversion$javahl$ConflictResult$Choice[ConflictResult.Choice.chooseMerged.ordinal()] = 2;
        } catch (NoSuchFieldError e4) {
        }
        try {
            $SwitchMap$org$apache$subversion$javahl$ConflictResult$Choice[ConflictResult.Choice.chooseMineConflict.ordinal()] = 3;
        } catch (NoSuchFieldError e5) {
        }
        try {
            $SwitchMap$org$apache$subversion$javahl$ConflictResult$Choice[ConflictResult.Choice.chooseMineFull.ordinal()] = 4;
        } catch (NoSuchFieldError e6) {
        }
        try {
            $SwitchMap$org$apache$subversion$javahl$ConflictResult$Choice[ConflictResult.Choice.chooseTheirsConflict.ordinal()] = 5;
        } catch (NoSuchFieldError e7) {
        }
        try {
            $SwitchMap$org$apache$subversion$javahl$ConflictResult$Choice[ConflictResult.Choice.chooseTheirsFull.ordinal()] = 6;
        } catch (NoSuchFieldError e8) {
        }
        try {
            $SwitchMap$org$apache$subversion$javahl$ConflictResult$Choice[ConflictResult.Choice.postpone.ordinal()] = 7;
        } catch (NoSuchFieldError e9) {
        }
        // Ordinals may come in any order: if head had ordinal 0, slot 0 would hold 4.
        $SwitchMap$org$apache$subversion$javahl$types$Revision$Kind = new int[Revision.Kind.values().length];
        try {
            $SwitchMap$org$apache$subversion$javahl$types$Revision$Kind[Revision.Kind.base.ordinal()] = 1;
        } catch (NoSuchFieldError e10) {
        }
        try {
            $SwitchMap$org$apache$subversion$javahl$types$Revision$Kind[Revision.Kind.committed.ordinal()] = 2;
        } catch (NoSuchFieldError e11) {
        }
        try {
            $SwitchMap$org$apache$subversion$javahl$types$Revision$Kind[Revision.Kind.date.ordinal()] = 3;
        } catch (NoSuchFieldError e12) {
        }
        try {
            $SwitchMap$org$apache$subversion$javahl$types$Revision$Kind[Revision.Kind.head.ordinal()] = 4;
        } catch (NoSuchFieldError e13) {
        }
        try {
            $SwitchMap$org$apache$subversion$javahl$types$Revision$Kind[Revision.Kind.number.ordinal()] = 5;
        } catch (NoSuchFieldError e14) {
        }
        try {
            $SwitchMap$org$apache$subversion$javahl$types$Revision$Kind[Revision.Kind.previous.ordinal()] = 6;
        } catch (NoSuchFieldError e15) {
        }
        try {
            $SwitchMap$org$apache$subversion$javahl$types$Revision$Kind[Revision.Kind.working.ordinal()] = 7;
        } catch (NoSuchFieldError e16) {
        }
        try {
            // Any revision kind not named in this block keeps 0, which matches none of the numbers
            // 1 to 8.
            $SwitchMap$org$apache$subversion$javahl$types$Revision$Kind[Revision.Kind.unspecified.ordinal()] = 8;
        } catch (NoSuchFieldError e17) {
        }
        // For example, if Depth.files has ordinal 2, the write below sets slot 2 to 3; a lookup
        // for files then reads 3 whatever its ordinal is.
        $SwitchMap$org$apache$subversion$javahl$types$Depth = new int[Depth.values().length];
        try {
            $SwitchMap$org$apache$subversion$javahl$types$Depth[Depth.empty.ordinal()] = 1;
        } catch (NoSuchFieldError e18) {
        }
        try {
            $SwitchMap$org$apache$subversion$javahl$types$Depth[Depth.exclude.ordinal()] = 2;
        } catch (NoSuchFieldError e19) {
        }
        try {
            $SwitchMap$org$apache$subversion$javahl$types$Depth[Depth.files.ordinal()] = 3;
        } catch (NoSuchFieldError e20) {
        }
        try {
            $SwitchMap$org$apache$subversion$javahl$types$Depth[Depth.immediates.ordinal()] = 4;
        } catch (NoSuchFieldError e21) {
        }
        try {
            // Infinity gets 5, the last entry written, which finishes the class initialisation.
            $SwitchMap$org$apache$subversion$javahl$types$Depth[Depth.infinity.ordinal()] = 5;
        } catch (NoSuchFieldError e22) {
        }
    }
}

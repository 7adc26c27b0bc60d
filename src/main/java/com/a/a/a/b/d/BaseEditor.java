/*
 * Gives every DeltaEditor method an empty body, so a subclass overrides only the calls it cares
 * about and inherits no-ops for the rest. BaseTreeEditor, for instance, overrides just openPath
 * and addPath. The class is abstract although none of its methods are, so it is only used through
 * a subclass.
 */
package com.a.a.a.b.d;

import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * A convenient implementation of a {@link DeltaEditor}
 * whose methods do nothing.
 */
public abstract class BaseEditor implements DeltaEditor {

    public BaseEditor() {
        super();
    }

    public void openRoot(long revision) {
    }

    public void absentDir(@NotNull String path) {
    }

    public void absentFile(@NotNull String path) {
    }

    public void abortEdit() {
    }

    public void addPath(@NotNull com.a.a.a.c.a aPath, @Nullable String copyPath, long copyRev) {
    }

    public void openPath(@NotNull com.a.a.a.c.a aPath, long rev) {
    }

    public void closeTree() {
    }

    public void skipPath(@NotNull com.a.a.a.c.a aPath) {
    }

    public void targetRevision(long revision) {
    }

    public void deleteEntry(@NotNull String path, long revision) {
    }

    public void addDir(@NotNull String path, @Nullable String copyFrom, long copyFromRev) {
    }

    public void openDir(@NotNull String path, long revision) {
    }

    public void changeDirProperty(@NotNull String name, @Nullable SVNPropertyValue value) {
    }

    public void closeDir() {
    }

    public void addFile(@NotNull String path, @Nullable String copyFrom, long copyFromRev) {
    }

    public void openFile(@NotNull String path, long revision) {
    }

    public void changeFileProperty(@NotNull String path, @NotNull String propertyName, @Nullable SVNPropertyValue value) {
    }

    public void closeFile(@NotNull String path, @Nullable String textChecksum) {
    }

    /**
     * Returns null rather than commit information, so a caller reading closeEdit's result from an
     * editor that does not override it must handle null.
     */
    public SVNCommitInfo closeEdit() {
        return null;
    }

    public void applyTextDelta(@NotNull String path, @Nullable String baseChecksum) {
    }

    /**
     * Returns null instead of a stream, so a caller writing delta data through this default must
     * check for null before writing.
     */
    public OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow diffWindow) {
        return null;
    }

    public void textDeltaEnd(@NotNull String path) {
    }

    public void flushEdit() {
    }
}

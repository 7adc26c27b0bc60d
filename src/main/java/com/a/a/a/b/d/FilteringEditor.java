/*
 * Sits in front of another DeltaEditor and passes on only the edits that both the y filter and the
 * subclass's accepts method let through. Each call that opens a node (openRoot, addPath, openPath,
 * addDir, openDir, addFile, openFile) is dropped when filter.e() is true or accepts rejects the
 * path, and then calls filter.c(). Each close (closeTree, closeDir, closeFile, closeEdit) is
 * dropped and calls filter.d() whenever filter.e() is true. Property and text-delta calls are
 * dropped only on filter.e(), delete and skip calls also on accepts, and none of these touches c()
 * or d().
 */
package com.a.a.a.b.d;

import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public abstract class FilteringEditor implements DeltaEditor {

    private final DeltaEditor editor;
    /**
     * Starts as y.d and can be replaced with setFilter. Every gating check reads this field at
     * call time, so a replacement made mid-edit takes effect on the next call.
     */
    private y filter;
    
    /**
     * Returns whether the edit of {@code path} is passed to the underlying editor.
     */
    protected abstract boolean accepts(String path, boolean isFile);
    
    public FilteringEditor(DeltaEditor editor) {
        this.editor = editor;
        this.filter = y.d;
    }
    
    public void setFilter(y filter) {
        this.filter = filter;
    }
    
    public void addPath(@NotNull com.a.a.a.c.a aPath, @Nullable String copyPath, long copyRev) {
        // The filter.e() test runs first, so accepts is not consulted while it is true. addPath
        // and openPath pass isFile as false, as directories do.
        if (filter.e() || !accepts(aPath.a(), false)) {
            filter.c();
            return;
        }
        editor.addPath(aPath, copyPath, copyRev);
    }
    
    public void openPath(@NotNull com.a.a.a.c.a aPath, long rev) {
        if (filter.e() || !accepts(aPath.a(), false)) {
            filter.c();
            return;
        }
        editor.openPath(aPath, rev);
    }
    
    public void closeTree() {
        if (filter.e()) {
            // This close pairs with a suppressed add or open, so the wrapped editor never sees it.
            filter.d();
            return;
        }
        editor.closeTree();
    }
    
    public void skipPath(@NotNull com.a.a.a.c.a aPath) {
        if (filter.e() || !accepts(aPath.a(), false)) {
            return;
        }
        editor.skipPath(aPath);
    }
    
    /**
     * Forwarded with no check, like absentDir, absentFile and abortEdit.
     */
    public void targetRevision(long revision) {
        editor.targetRevision(revision);
    }

    public void openRoot(long revision) {
        // The root is tested as the empty path with isFile false.
        if (filter.e() || !accepts("", false)) {
            filter.c();
            return;
        }
        editor.openRoot(revision);
    }

    public void deleteEntry(@NotNull String path, long revision) {
        // A rejected delete is dropped without calling filter.c(), since deleteEntry has no
        // matching close.
        if (filter.e() || !accepts(path, false)) {
            return;
        }
        editor.deleteEntry(path, revision);
    }

    public void absentDir(@NotNull String path) {
        editor.absentDir(path);
    }

    public void absentFile(@NotNull String path) {
        editor.absentFile(path);
    }

    public void addDir(@NotNull String path, @Nullable String copyFrom, long copyFromRev) {
        if (filter.e() || !accepts(path, false)) {
            filter.c();
            return;
        }
        editor.addDir(path, copyFrom, copyFromRev);
    }

    public void openDir(@NotNull String path, long revision) {
        if (filter.e() || !accepts(path, false)) {
            filter.c();
            return;
        }
        editor.openDir(path, revision);
    }
    
    public void changeDirProperty(@NotNull String name, SVNPropertyValue value) {
        if (filter.e()) {
            return;
        }
        editor.changeDirProperty(name, value);
    }

    public void closeDir() {
        if (filter.e()) {
            filter.d();
            return;
        }
        editor.closeDir();
    }

    public void addFile(@NotNull String path, @Nullable String copyFrom, long copyFromRev) {
        // Files are the only nodes tested with isFile true.
        if (filter.e() || !accepts(path, true)) {
            filter.c();
            return;
        }
        editor.addFile(path, copyFrom, copyFromRev);
    }

    public void openFile(@NotNull String path, long revision) {
        if (filter.e() || !accepts(path, true)) {
            filter.c();
            return;
        }
        editor.openFile(path, revision);
    }

    public void changeFileProperty(@NotNull String path, @NotNull String propertyName, SVNPropertyValue propertyValue) {
        if (filter.e()) {
            return;
        }
        editor.changeFileProperty(path, propertyName, propertyValue);
    }

    public void closeFile(@NotNull String path, @Nullable String textChecksum) {
        if (filter.e()) {
            filter.d();
            return;
        }
        editor.closeFile(path, textChecksum);
    }

    public SVNCommitInfo closeEdit() {
        // When filter.e() is true at the end of the edit, the caller gets null instead of the
        // wrapped editor's commit information.
        if (filter.e()) {
            filter.d();
            return null;
        }
        return editor.closeEdit();
    }

    public void abortEdit() {
        editor.abortEdit();
    }

    public void applyTextDelta(@NotNull String path, String baseChecksum) {
        if (filter.e()) {
            return;
        }
        editor.applyTextDelta(path, baseChecksum);
    }

    public OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow diffWindow) {
        if (filter.e()) {
            // A dropped chunk returns null, so callers must check the stream before writing to it.
            return null;
        }
        return editor.textDeltaChunk(path, diffWindow);
    }

    public void textDeltaEnd(@NotNull String path) {
        if (filter.e()) {
            return;
        }
        editor.textDeltaEnd(path);
    }
    
}

/*
 * Wraps another DeltaEditor and forwards each call to it except closeTree and skipPath, while
 * remembering the last directory opened or added. Before each addDir or openDir, and before
 * closeEdit with the empty root path, it calls closeDirsTo to send the wrapped editor the closeDir
 * calls needed first. openRoot has to come first, because it is where currentDir is first set, to
 * the root's empty path; until then currentDir is null and closeDirsTo would dereference it.
 */
package com.a.a.a.b.d;

import com.a.a.a.b.V;

import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class DirTrackingEditor implements DeltaEditor {

    private final DeltaEditor editor;
    private String currentDir;
    
    public DirTrackingEditor(DeltaEditor editor) {
        this.editor = editor;
    }

    public void targetRevision(long revision) {
        editor.targetRevision(revision);
    }

    public void openRoot(long revision) {
        editor.openRoot(revision);
        this.currentDir = "";
    }

    public void deleteEntry(@NotNull String path, long revision) {
        editor.deleteEntry(path, revision);
    }

    public void absentDir(@NotNull String path) {
        editor.absentDir(path);
    }

    public void absentFile(@NotNull String path) {
        editor.absentFile(path);
    }

    public void addDir(@NotNull String path, @Nullable String copyFrom, long copyFromRev) {
        closeDirsTo(path);
        editor.addDir(path, copyFrom, copyFromRev);
        this.currentDir = path;
    }

    public void openDir(@NotNull String path, long revision) {
        closeDirsTo(path);
        editor.openDir(path, revision);
        this.currentDir = path;
    }
    
    public void changeDirProperty(@NotNull String name, SVNPropertyValue value) {
        editor.changeDirProperty(name, value);
    }

    /**
     * Passes the close through without changing currentDir, so a later addDir or openDir still
     * computes its closes from the last directory opened or added.
     */
    public void closeDir() {
        editor.closeDir();
    }

    public void addFile(@NotNull String path, @Nullable String copyFrom, long copyFromRev) {
        editor.addFile(path, copyFrom, copyFromRev);
    }

    public void openFile(@NotNull String path, long revision) {
        editor.openFile(path, revision);
    }

    public void changeFileProperty(@NotNull String path, @NotNull String propertyName, SVNPropertyValue propertyValue) {
        editor.changeFileProperty(path, propertyName, propertyValue);
    }

    public void closeFile(@NotNull String path, @Nullable String textChecksum) {
        editor.closeFile(path, textChecksum);
    }

    public SVNCommitInfo closeEdit() {
        closeDirsTo("");
        return editor.closeEdit();
    }

    public void abortEdit() {
        editor.abortEdit();
    }

    public void applyTextDelta(@NotNull String path, String baseChecksum) {
        editor.applyTextDelta(path, baseChecksum);
    }

    public OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow diffWindow) {
        return editor.textDeltaChunk(path, diffWindow);
    }

    public void textDeltaEnd(@NotNull String path) {
        editor.textDeltaEnd(path);
    }

    public void flushEdit() {
        editor.flushEdit();
    }

    public void openPath(@NotNull com.a.a.a.c.a aPath, long rev) {
        editor.openPath(aPath, rev);
    }

    public void addPath(@NotNull com.a.a.a.c.a aPath, @Nullable String copyPath, long copyRev) {
        editor.addPath(aPath, copyPath, copyRev);
    }

    /**
     * Swallowed here: the wrapped editor never receives closeTree.
     */
    public void closeTree() {
    }

    /**
     * Every skipPath call ends in UnsupportedOperationException instead of being forwarded.
     */
    public void skipPath(@NotNull com.a.a.a.c.a aPath) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Unless {@code dir} lies below the current directory, closes the
     * current directories up to their common ancestor with {@code dir}.
     */
    protected void closeDirsTo(String dir) {
        // Early return when dir lies below currentDir: dir must be longer, start with currentDir
        // and have '/' right after that prefix. For example, currentDir "a" and dir "a/b" return
        // with no closes. With currentDir "" the test never passes, since dir.charAt(0) would have
        // to be '/', so the count below decides.
        if (dir.length() > this.currentDir.length()
                && dir.charAt(this.currentDir.length()) == '/'
                && dir.substring(0, this.currentDir.length()).equals(
                        this.currentDir)) {
            return;
        }
        int common = V.b(this.currentDir, dir);
        int count = V.b(this.currentDir) - common;
        // When count is zero or negative the loop sends no closeDir.
        for (int i = 0; i < count; i++) {
            editor.closeDir();
        }
    }
    
}

/*
 * Holds a DeltaEditor and forwards each call to it unchanged, returning whatever the wrapped
 * editor returns. It covers every DeltaEditor method except flushEdit, and it does not itself
 * implement DeltaEditor, so it cannot be passed where a DeltaEditor is expected. The class is
 * abstract without abstract methods: a subclass overrides single calls to intercept them and calls
 * super to keep forwarding.
 */
package com.a.a.a.b.d;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public abstract class EditorDelegate {

    /**
     * Fixed at construction; every forwarding method uses this one editor.
     */
    private final DeltaEditor editor;
    
    public EditorDelegate(DeltaEditor editor) {
        this.editor = editor;
    }
    
    public void addPath(com.a.a.a.c.a aPath, String copyPath, long copyRev) {
        editor.addPath(aPath, copyPath, copyRev);
    }
    
    public void openPath(com.a.a.a.c.a aPath, long rev) {
        editor.openPath(aPath, rev);
    }
    
    public void closeTree() {
        editor.closeTree();
    }
    
    public void skipPath(com.a.a.a.c.a aPath) {
        editor.skipPath(aPath);
    }
    
    public void targetRevision(long revision) {
        editor.targetRevision(revision);
    }

    public void openRoot(long revision) {
        editor.openRoot(revision);
    }

    public void deleteEntry(String path, long revision) {
        editor.deleteEntry(path, revision);
    }

    public void absentDir(String path) {
        editor.absentDir(path);
    }

    public void absentFile(String path) {
        editor.absentFile(path);
    }

    public void addDir(String path, String copyFrom, long copyFromRev) {
        editor.addDir(path, copyFrom, copyFromRev);
    }

    public void openDir(String path, long revision) {
        editor.openDir(path, revision);
    }
    
    public void changeDirProperty(String name, SVNPropertyValue value) {
        editor.changeDirProperty(name, value);
    }

    public void closeDir() {
        editor.closeDir();
    }

    public void addFile(String path, String copyFrom, long copyFromRev) {
        editor.addFile(path, copyFrom, copyFromRev);
    }

    public void openFile(String path, long revision) {
        editor.openFile(path, revision);
    }
    
    public void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) {
        editor.changeFileProperty(path, propertyName, propertyValue);
    }

    public void closeFile(String path, String textChecksum) {
        editor.closeFile(path, textChecksum);
    }

    /**
     * Returns the wrapped editor's commit information as is, null included.
     */
    public SVNCommitInfo closeEdit() {
        return editor.closeEdit();
    }

    public void abortEdit() {
        editor.abortEdit();
    }

    public void applyTextDelta(String path, String baseChecksum) {
        editor.applyTextDelta(path, baseChecksum);
    }

    /**
     * Returns the wrapped editor's stream without wrapping it.
     */
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        return editor.textDeltaChunk(path, diffWindow);
    }

    public void textDeltaEnd(String path) {
        editor.textDeltaEnd(path);
    }
    
}

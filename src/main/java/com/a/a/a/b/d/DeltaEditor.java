package com.a.a.a.b.d;

import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Receives a tree delta as a sequence of path, directory
 * and file edits.
 */
public interface DeltaEditor {

    /** 
     * Notifies the editor that the {@code path} is added.
     * 
     * @param path       an edited path
     * @param copyFrom   a copy source
     * @param revision   a copy source revision
     */
    void addPath(@NotNull com.a.a.a.c.a path, @Nullable String copyFrom, long revision);
    
    /** 
     * Notifies the editor that the existing {@code path} is opened.
     * 
     * @param path      an edited path
     * @param revision  an old revision    
     */
    void openPath(@NotNull com.a.a.a.c.a path, long revision);

    /**
     * Notifies the editor that the tree is complete.
     */
    void closeTree();
    
    /**
     * Notifies the editor that the {@code path} is skipped.
     * 
     * @param path   a skipped path
     */
    void skipPath(@NotNull com.a.a.a.c.a path);

    /**
     * Sets the target revision.
     * 
     * @param revision the revision of a new tree
     */
    void targetRevision(long revision);

    /**
     * Opens the root of the edited tree.
     * 
     * @param revision the base revision
     */
    void openRoot(long revision);

    /**
     * Removes the {@code path}.
     * 
     * @param path     the path to remove
     * @param revision the revision of a removed node
     */
    void deleteEntry(@NotNull String path, long revision);

    /**
     * Marks the {@code path} as absent.
     * 
     * @param path the path to the absent subdirectory tree
     */
    void absentDir(@NotNull String path);

    /**
     * Marks the {@code path} as absent.
     * 
     * @param path the path to the absent file
     */
    void absentFile(@NotNull String path);

    /**
     * Adds the directory {@code path}.
     * 
     * @param path       a directory to add
     * @param copyFrom   an optional copy source
     * @param revision   an optional copy source revision
     */
    void addDir(@NotNull String path, @Nullable String copyFrom, long revision);

    /**
     * Opens the existing directory {@code path}.
     * 
     * @param path      an existing directory to open
     * @param revision  the base revision
     */
    void openDir(@NotNull String path, long revision);

    /**
     * Sets a property for the current directory.
     * 
     * @param name   a property name
     * @param value  a new property value
     */
    void changeDirProperty(@NotNull String name, @Nullable SVNPropertyValue value);

    /**
     * Closes the current directory.
     */
    void closeDir();
    
    /**
     * Adds the file {@code path} to the current directory.
     * 
     * @param path     a file to add
     * @param copyFrom an optional copy source
     * @param revision an optional copy source revision
     */
    void addFile(@NotNull String path, @Nullable String copyFrom, long revision);

    /**
     * Opens the existing file {@code path}.
     * 
     * @param path      a file to open
     * @param revision  the revision of the file
     */
    void openFile(@NotNull String path, long revision);
    
    /**
     * Sets a property for the given file.
     * 
     * @param path    a file to set a property
     * @param name    a property name
     * @param value   a property value
     */
    void changeFileProperty(@NotNull String path, @NotNull String name, @Nullable SVNPropertyValue value);

    /**
     * Closes the current file.
     * 
     * @param path      the closed file
     * @param checksum  an optional text checksum
     */
    void closeFile(@NotNull String path, @Nullable String checksum);
    
    /**
     * Called at the end of the edit.
     * 
     * @return   the commit information
     */
    SVNCommitInfo closeEdit();

    /**
     * Aborts an edit.
     */
    void abortEdit();

    /**
     * Starts the text delta for path. The checksum is the base text's checksum and may be null.
     * The chunks and the end call for the same path follow this call.
     */
    void applyTextDelta(@NotNull String path, @Nullable String checksum);

    /**
     * May return null. BaseEditor does, and FilteringEditor does while its filter suppresses
     * edits, so callers must check before writing to the stream.
     */
    OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow window);
    
    /**
     * Ends the delta begun by applyTextDelta for the same path. FilteringEditor drops it under the
     * same condition as the start call, so start and end stay balanced.
     */
    void textDeltaEnd(@NotNull String path);
    
    /**
     * DirTrackingEditor forwards this call. BaseEditor ignores it. FilteringEditor leaves it to
     * subclasses.
     */
    void flushEdit();
}

package com.a.a.a.b.d;

/**
 * Uses the raw Comparable, so compareTo receives an Object.
 */
public interface EntryNode extends Comparable {

    String getPath();

    boolean isFile();

    boolean isDirectory();

    String getName();

    /**
     * Replays this node to the {@code editor}.
     * 
     * @param editor    an editor that receives the node
     */
    void replay(DeltaEditor editor, long oldRev);
    
    /**
     * NodeHandler.REPLAY uses replay(editor, long) for adds and opens and replay(editor, String)
     * for closes.
     */
    void replay(DeltaEditor editor);
    
    void replay(DeltaEditor editor, String checksum);
    
    void setAbsent(boolean flag);

    long getRevision();
}

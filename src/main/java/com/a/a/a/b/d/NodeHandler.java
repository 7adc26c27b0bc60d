/*
 * Three ready-made strategies map a traversal step on an EntryNode to DeltaEditor calls. Each
 * method first passes the node's kind test (isDirectory or isFile), with a message naming the
 * node's path, to c_2.a, then acts on the editor. SKIP and DESCEND make the same editor call, with
 * the node's path and the given copy source or revision, and differ only in their boolean result:
 * false for SKIP and true for DESCEND. REPLAY has the node replay itself to the editor instead and
 * returns true.
 */
package com.a.a.a.b.d;

import com.a.a.a.b.c_2;

/**
 * {@code NodeHandler} notifies a delta editor of the current node 
 * state according to a directory tree traversal algorithm.
 */
public interface NodeHandler {
    
    NodeHandler SKIP = new NodeHandler() {

        // The third argument is forwarded to editor.addDir as the copy source.
        public boolean addDir(DeltaEditor editor, EntryNode node, String copyFrom, long copyFromRev) {
            c_2.a(node.isDirectory(), node.getPath() + " is not a directory");
            editor.addDir(node.getPath(), copyFrom, copyFromRev);
            // Every boolean method here returns false, where DESCEND returns true for the same
            // calls.
            return false;
        }

        public boolean openDir(DeltaEditor editor, EntryNode node, long revision) {
            c_2.a(node.isDirectory(), node.getPath() + " is not a directory");
            editor.openDir(node.getPath(), revision);
            return false;
        }

        public void closeDir(DeltaEditor editor, EntryNode node) {
            c_2.a(node.isDirectory(), node.getPath() + " is not a directory");
            // The editor's closeDir takes no path; the node is used only for the kind check.
            editor.closeDir();
        }

        public boolean addFile(DeltaEditor editor, EntryNode node, String copyFrom, long copyFromRev) {
            c_2.a(node.isFile(), node.getPath() + " is not a file");
            editor.addFile(node.getPath(), copyFrom, copyFromRev);
            return false;
        }

        public boolean openFile(DeltaEditor editor, EntryNode node, long revision) {
            c_2.a(node.isFile(), node.getPath() + " is not a file");
            editor.openFile(node.getPath(), revision);
            return false;
        }
        
        public void closeFile(DeltaEditor editor, EntryNode node, String checksum) {
            c_2.a(node.isFile(), node.getPath() + " is not a file");
            editor.closeFile(node.getPath(), checksum);
        }
    };
    
    NodeHandler DESCEND = new NodeHandler() {

        public boolean addDir(DeltaEditor editor, EntryNode node, String copyFrom, long copyFromRev) {
            c_2.a(node.isDirectory(), node.getPath() + " is not a directory");
            editor.addDir(node.getPath(), copyFrom, copyFromRev);
            return true;
        }

        public boolean openDir(DeltaEditor editor, EntryNode node, long revision) {
            c_2.a(node.isDirectory(), node.getPath() + " is not a directory");
            editor.openDir(node.getPath(), revision);
            return true;
        }

        public void closeDir(DeltaEditor editor, EntryNode node) {
            c_2.a(node.isDirectory(), node.getPath() + " is not a directory");
            editor.closeDir();
        }

        public boolean addFile(DeltaEditor editor, EntryNode node, String copyFrom, long copyFromRev) {
            c_2.a(node.isFile(), node.getPath() + " is not a file");
            editor.addFile(node.getPath(), copyFrom, copyFromRev);
            return true;
        }

        public boolean openFile(DeltaEditor editor, EntryNode node, long revision) {
            c_2.a(node.isFile(), node.getPath() + " is not a file");
            editor.openFile(node.getPath(), revision);
            return true;
        }

        public void closeFile(DeltaEditor editor, EntryNode node, String checksum) {
            c_2.a(node.isFile(), node.getPath() + " is not a file");
            editor.closeFile(node.getPath(), checksum);
        }
    };
    
    NodeHandler REPLAY = new NodeHandler() {

        public boolean addDir(DeltaEditor editor, EntryNode node, String copyFrom, long copyFromRev) {
            c_2.a(node.isDirectory(), node.getPath() + " is not a directory");
            // Ignores copyFrom and copyFromRev: an added node is replayed with -1L as its old
            // revision, the same value addFile uses.
            node.replay(editor, -1L);
            return true;
        }

        public boolean openDir(DeltaEditor editor, EntryNode node, long revision) {
            c_2.a(node.isDirectory(), node.getPath() + " is not a directory");
            // Uses the replay overload taking a long, with the given revision as oldRev.
            node.replay(editor, revision);
            return true;
        }

        public void closeDir(DeltaEditor editor, EntryNode node) {
            c_2.a(node.isDirectory(), node.getPath() + " is not a directory");
            // The null literal cannot be a long, so this call resolves to replay(DeltaEditor,
            // String) with a null checksum.
            node.replay(editor, null);
        }

        public boolean addFile(DeltaEditor editor, EntryNode node, String copyFrom, long copyFromRev) {
            c_2.a(node.isFile(), node.getPath() + " is not a file");
            node.replay(editor, -1L);
            return true;
        }

        public boolean openFile(DeltaEditor editor, EntryNode node, long revision) {
            c_2.a(node.isFile(), node.getPath() + " is not a file");
            node.replay(editor, revision);
            return true;
        }
        
        public void closeFile(DeltaEditor editor, EntryNode node, String checksum) {
            c_2.a(node.isFile(), node.getPath() + " is not a file");
            // Passes the checksum on to the String overload of replay.
            node.replay(editor, checksum);
        }
    };
    
    /**
     * The boolean returned by the add and open methods is true for DESCEND and REPLAY and false
     * for SKIP.
     */
    boolean addDir(DeltaEditor editor, EntryNode node, String copyFrom, long copyFromRev);

    boolean openDir(DeltaEditor editor, EntryNode node, long rev);

    /**
     * The close methods return nothing and, in all three handlers, use only the node, plus the
     * checksum for files.
     */
    void closeDir(DeltaEditor editor, EntryNode node);

    boolean addFile(DeltaEditor editor, EntryNode node, String copyFrom, long copyFromRev);

    boolean openFile(DeltaEditor editor, EntryNode node, long rev);

    void closeFile(DeltaEditor editor, EntryNode node, String checksum);

}

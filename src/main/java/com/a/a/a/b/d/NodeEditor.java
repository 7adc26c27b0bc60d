package com.a.a.a.b.d;

import java.util.List;

/**
 * Exposes what was looked up for the last opened or added path: its node, its copy source and the
 * collected changes.
 */
public interface NodeEditor extends DeltaEditor {
    
    /**
     * Sets a current context for the editor.
     */
    void setContext(com.a.a.a.b.J context);
    
    com.a.a.a.c.N getNode();
    
    com.a.a.a.c.N getSource();
    
    List getChanges();
    
}

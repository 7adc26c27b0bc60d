/*
 * Visits a tree node either alone or with a base node and a changed flag.
 */
package com.a.a.a.b.d;

import com.a.a.a.b.Z;
import com.a.a.a.c.X;

public interface TreeVisitor {
    
    void visit(Z tree, X node);
    
    void visit(Z tree, 
            X current,
            com.a.a.a.c.N base,
            boolean changed);

}

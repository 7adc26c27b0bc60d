/*
 * Combines a list of y filters with a logical OR: a path is accepted as soon as one added filter
 * accepts it.
 */
package com.a.a.a.b.d;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Accepts a path when any of its filters accepts it.
 */
public class CompositeFilter extends y {
    private final List filters;
    
    public CompositeFilter() {
        this.filters = new ArrayList();
    }

    /**
     * Tries the filters in the order they were added and stops at the first that accepts. With no
     * filters added it returns false, so an empty composite rejects every path.
     */
    @Override
    public boolean a(com.a.a.a.c.a aPath,
            String name, boolean isFile) {
        for (Iterator it = this.filters.iterator(); it.hasNext();) {
            y filter = (y) it.next();
            
            if (filter.a(aPath, name, isFile)) {
                return true;
            }
        }
        return false;
    }
    
    public boolean add(y filter) {
        return this.filters.add(filter);
    }
    
    public void clear() {
        this.filters.clear();
    }
    
    public int size() {
        return this.filters.size();
    }
}

/*
 * Builds a new list that puts the current node, its copy source or both ahead of an ordered list,
 * which is appended unchanged. SINGLE adds node if it is non-null, otherwise source, so with both
 * present only node goes in. PAIR adds source and then node, skipping nulls, giving for example
 * [source, node, ...ordered].
 */
package com.a.a.a.b.d;

import java.util.ArrayList;
import java.util.List;

public interface NodeListMerger {

    public static final NodeListMerger SINGLE = new NodeListMerger() {

        public List merge(com.a.a.a.c.N source, com.a.a.a.c.N node, List ordered) {
            List list = new ArrayList();
            if (node != null) {
                list.add(node);
            } else if (source != null) {
                list.add(source);
            }
            list.addAll(ordered);
            return list;
        }
    };
    
    
    public static final NodeListMerger PAIR = new NodeListMerger() {

        public List merge(com.a.a.a.c.N source, com.a.a.a.c.N node, List ordered) {
            List list = new ArrayList();
            if (source != null) {
                list.add(source);
            }
            if (node != null) {
                list.add(node);
            }
            list.addAll(ordered);
            return list;
        }
    };
    
    List merge(com.a.a.a.c.N source, com.a.a.a.c.N node, List ordered);
    
    
    
}

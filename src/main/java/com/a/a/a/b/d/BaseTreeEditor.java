package com.a.a.a.b.d;

import com.a.a.a.b.V;
import com.a.a.a.b.Z;
import com.a.a.a.b.aw;
import com.a.a.a.b.c_2;
import com.a.a.a.b.e_2;
import com.a.a.a.b.f_2;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A base implementation of the {@link NodeEditor} interface
 * that looks up the node of each opened or added path and
 * the copy source node it derives from.
 * 
 * <p>A current context ({@link com.a.a.a.b.J}) should be set
 * before paths are opened or added.
 * 
 * @see    Z
 * @see    aw
 * @see    com.a.a.a.b.J
 */
public abstract class BaseTreeEditor extends BaseEditor implements NodeEditor {

    protected final ReportHandler reporter;
    protected final Z tree;
    
    protected final aw accessor;
    
    protected com.a.a.a.c.N node;
    
    protected com.a.a.a.c.N source;
    
    protected final List changes;
    
    protected com.a.a.a.b.J context;
    
    /**
     * The changes list is created once and only cleared afterwards. A reference taken through
     * getChanges therefore stays valid across paths.
     */
    public BaseTreeEditor(ReportHandler reporter, Z tree, aw accessor) {
        this.reporter = reporter;
        this.tree = tree;
        this.accessor = accessor;
        this.changes = new ArrayList();
        
        this.source = null;
        this.node = null;
    }
    
    public void setContext(com.a.a.a.b.J context) {
        this.context = context;
    }
    
    public com.a.a.a.c.N getNode() {
        return node;
    }
    
    public com.a.a.a.c.N getSource() {
        return source;
    }
    
    /**
     * Returns the live list rather than a copy. Every openPath or addPath empties it.
     */
    public List getChanges() {
        return changes;
    }
    
    /**
     * {@inheritDoc}
     * 
     * <p>This implementation looks up the {@code node} 
     * and the copy {@code source} for the {@code aPath}.
     */
    @Override
    public void openPath(@NotNull com.a.a.a.c.a aPath, long rev) {
        // Clears the previous path's node, source and changes first. If a lookup then throws, the
        // fields hold nulls rather than stale values.
        reset();
        node = nodeFor(aPath);
        // Requires setContext to have been called. sourceFor calls context.b(), so a null context
        // throws NullPointerException.
        source = sourceFor(context, aPath);
    }

    /**
     * {@inheritDoc} 
     * 
     * <p>This implementation looks up the {@code node} 
     * and the copy {@code source} for the {@code aPath}.
     */
    @Override
    public void addPath(@NotNull com.a.a.a.c.a aPath, @Nullable String copyPath,
            long copyRev) {
        // copyPath and copyRev are not used. The source comes only from the context's entries.
        reset();
        node = nodeFor(aPath);
        source = sourceFor(context, aPath);
    }
    
    /**
     * Prefers the copy source over the node itself. Returns null when neither was found.
     */
    protected com.a.a.a.c.N currentNode() {
        if (source != null) {
            return source;
        } else if (node != null) {
            return node;
        }
        return null;
    }

    /**
     * Walks up from the target path to the nearest entry that was copied
     * and returns the node at the matching path of the copy source.
     */
    protected com.a.a.a.c.N sourceFor(com.a.a.a.b.J context, com.a.a.a.c.a target) {
        f_2 map = context.b();
        String targetPath = target.a();
        
        String path = targetPath;
        // An empty path is never looked up. Once the walk reaches it, the method returns null.
        while (path.length() > 0) {
            e_2 entry = map.a(path);
            if (entry == null) {
                path = V.a(path);
                continue;
            }
            String copyFrom = entry.b();
            // A copied entry whose source node cannot be found does not end the search. The walk
            // continues above it.
            if (copyFrom != null) {
                String relativePath = V.e(path, targetPath);
                String originalPath = V.d(copyFrom, (String) c_2.a(relativePath));
                // The source node is read at the entry's own revision, entry.c(), not at the
                // accessor's revision.
                com.a.a.a.c.N originalNode = nodeAt(originalPath, entry.c());
                if (originalNode != null) {
                    return originalNode;
                }
                path = V.a(path);
            } else {
                // An entry that has no copy source but for which f() or m() holds stops the walk
                // with null.
                if (entry.f() || entry.m()) {
                    return null;
                } 
                path = V.a(path);
            }
        }
        return null;
    }
    
    @Nullable
    protected com.a.a.a.c.N nodeFor(com.a.a.a.c.a aPath) {
        // Reads the node at accessor.e(). The result may be null.
        return accessor.a(aPath.b()).c(accessor.e());
    }
    
    protected void reset() {
        node = null;
        source = null;
        changes.clear();
    }
    
    /**
     * Returns null for a null path or when the path lookup finds nothing.
     */
    private com.a.a.a.c.N nodeAt(String path, long rev) {
        if (path == null) {
            return null;
        }
        com.a.a.a.c.a target = accessor.b().e().a(path);
        if (target == null) {
            return null;
        }
        return accessor.a(target.b()).c(rev);
    }

}

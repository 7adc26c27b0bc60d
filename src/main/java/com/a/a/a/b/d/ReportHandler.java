/*
 * Declares, without implementing, a handler that is started and then fed paths, depth, properties,
 * deletions and delta bytes or streams. It is then flushed, closed or aborted, and getResult
 * returns a u. BaseTreeEditor keeps one as its reporter.
 */
package com.a.a.a.b.d;

import com.a.a.a.c.aV;

import java.io.InputStream;

import org.tmatesoft.svn.core.SVNPropertyValue;

public interface ReportHandler {

    public abstract void setPath(String path, boolean lock, boolean depth);
    
    public abstract void finishReport();
    
    public abstract void linkPath(String path, boolean lock, boolean depth);
    
    public abstract void abortReport();

    public abstract void deletePath(String path);
    
    public abstract void setTarget(com.a.a.a.c.N base);
    
    public abstract void setDepth(aV depth);
    
    public abstract com.a.a.a.c.N getRootNode();
    
    public abstract void reset();
    
    public abstract void writeDelta(byte[] buf, int offset, int length);
    
    public abstract void writeStream(InputStream is, long length);
    
    public abstract void setRecursive(boolean recursive);

    public abstract boolean isEmpty();
    
    public abstract boolean isDone();

    /**
     * start is the only method declared to throw a checked exception, com.a.a.a.a.i.
     */
    public abstract void start(boolean deltas, String target, String url,
            String root) throws com.a.a.a.a.i;

    /**
     * Overload of setPath that takes a path object, a revision, a lock token and a numeric depth
     * instead of two boolean flags.
     */
    public abstract void setPath(com.a.a.a.c.a path, long rev, String lockToken,
            long depth);

    public abstract void setProperty(String name, SVNPropertyValue value);

    public abstract void deleteProperty(String name, SVNPropertyValue value);

    public abstract void setCallback(com.a.a.a.b.b.a updateCallback);

    public abstract void setCancelled(boolean cancelled);

    public abstract void flush();

    public abstract void close();

    public abstract u getResult();
    
}

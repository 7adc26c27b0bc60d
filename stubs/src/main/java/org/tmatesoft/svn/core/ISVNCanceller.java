// Stand-in for the SVN client library: asked between steps of a long operation whether to stop.
package org.tmatesoft.svn.core;

public interface ISVNCanceller {

    void checkCancelled() throws SVNCancelException;
}

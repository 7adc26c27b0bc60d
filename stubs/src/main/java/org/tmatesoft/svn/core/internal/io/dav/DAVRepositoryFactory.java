// Stand-in for the SVN client library: the svn client handles this protocol itself, so setup has nothing to do.
package org.tmatesoft.svn.core.internal.io.dav;

public class DAVRepositoryFactory {

    public static void setup() {
    }
}

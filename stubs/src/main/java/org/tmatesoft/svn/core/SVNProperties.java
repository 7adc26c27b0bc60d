// Stand-in for the SVN client library: node properties (a parameter type only; no properties are read).
package org.tmatesoft.svn.core;

public class SVNProperties {
}

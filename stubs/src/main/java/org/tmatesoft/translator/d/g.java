// Stand-in for the translation engine: the SVN history scanned by configuration.
package org.tmatesoft.translator.d;

public class g {
}

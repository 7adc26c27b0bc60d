// Stand-in for the translation engine: which way a unit was translated.
package org.tmatesoft.translator.m;

public enum bd {
    /** An SVN revision became a Git commit. */
    a,
    /** A Git commit became an SVN revision. */
    b
}

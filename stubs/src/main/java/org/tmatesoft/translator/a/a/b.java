// Stand-in for the translation engine: the mode of a configuration run.
package org.tmatesoft.translator.a.a;

public enum b {
    a
}

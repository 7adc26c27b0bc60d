// Stand-in for the translation engine: a branch layout built by configuration.
package org.tmatesoft.translator.d;

public class l {
}

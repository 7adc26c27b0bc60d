// Stand-in for the translation engine: a peg or origin location found by configuration.
package org.tmatesoft.translator.d;

public class e {
}

// Stand-in for the translation engine: a sync done.
package org.tmatesoft.translator.i;

public class k {
}

// Stand-in for the translation engine: a commit skipped.
package org.tmatesoft.translator.i;

public class h {
}

// Stand-in for the translation engine: conflict resolution started.
package org.tmatesoft.translator.i;

public class i {
}

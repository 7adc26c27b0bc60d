// Stand-in for the translation engine: a sync started.
package org.tmatesoft.translator.i;

public class j {
}

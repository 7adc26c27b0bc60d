// Stand-in for the translation engine: the Git history does not come from SVN and has to be fetched again.
package org.tmatesoft.translator.util;

public class l extends RuntimeException {

    public l(String message) {
        super(message);
    }
}

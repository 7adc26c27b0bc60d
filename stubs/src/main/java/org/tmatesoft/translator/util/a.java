// Stand-in for the translation engine: a task was cancelled.
package org.tmatesoft.translator.util;

public class a extends RuntimeException {

    public a(String message) {
        super(message);
    }
}

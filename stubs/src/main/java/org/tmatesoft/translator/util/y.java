// Stand-in for the translation engine: invalid input.
package org.tmatesoft.translator.util;

public class y extends RuntimeException {

    public y(String format, Object[] args) {
        super(args.length == 0 ? format : String.format(format, args));
    }
}

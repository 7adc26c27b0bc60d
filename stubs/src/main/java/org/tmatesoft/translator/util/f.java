// Stand-in for the translation engine: its general error.
package org.tmatesoft.translator.util;

public class f extends RuntimeException {

    private f(String message, Throwable cause) {
        super(message, cause);
    }

    public static f c(Throwable cause, String format, Object... args) {
        return new f(String.format(format, args), cause);
    }
}

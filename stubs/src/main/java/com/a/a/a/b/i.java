// Stand-in for the translation engine: a failure to read a repository file.
package com.a.a.a.b;

public class i extends RuntimeException {

    public i(String message, Throwable cause) {
        super(message, cause);
    }
}

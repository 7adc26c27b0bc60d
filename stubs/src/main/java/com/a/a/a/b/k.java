// Stand-in for the translation engine: a value that does not parse.
package com.a.a.a.b;

public class k extends RuntimeException {

    public k(String message) {
        super(message);
    }
}

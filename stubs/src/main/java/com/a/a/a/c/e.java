// Stand-in for the translation engine: a changed path of an SVN log entry.
package com.a.a.a.c;

public class e {

    public final String path;
    private final char type;

    public e(String path, long revision, char type, boolean copied) {
        this.path = path;
        this.type = type;
    }

    @Override
    public String toString() {
        return type + " " + path;
    }
}

// Stand-in for the translation engine: the key of a path prefix.
package com.a.a.a.c;

public class aC {

    private final String prefix;
    private final ai layout;

    public aC(String prefix, ai layout) {
        this.prefix = prefix;
        this.layout = layout;
    }

    /** The layout mapped below the prefix. */
    public ai e() {
        return layout;
    }

    @Override
    public String toString() {
        return prefix;
    }
}

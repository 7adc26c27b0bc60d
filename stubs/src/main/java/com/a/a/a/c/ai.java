// Stand-in for the translation engine: the layout below a path prefix (the trunk only).
package com.a.a.a.c;

import java.util.Collection;
import java.util.Collections;

public class ai {

    public final String trunk;
    private final Collection<aC> keys;

    public ai(String trunk, String prefix) {
        this.trunk = trunk;
        this.keys = Collections.singletonList(new aC(prefix, this));
    }

    /** The path prefixes of this layout. */
    public Collection<aC> b() {
        return keys;
    }

    @Override
    public String toString() {
        return "trunk '" + trunk + "'";
    }
}

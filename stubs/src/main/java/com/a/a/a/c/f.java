// Stand-in for the translation engine: the changed paths of an SVN log entry.
package com.a.a.a.c;

import java.util.ArrayList;

public class f extends ArrayList<e> {

    public void a(e change) {
        add(change);
    }

    public boolean c() {
        return isEmpty();
    }
}

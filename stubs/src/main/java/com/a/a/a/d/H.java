// Stand-in for the translation engine: whether an SVN log entry touches the paths a layout maps.
package com.a.a.a.d;

import com.a.a.a.c.M;
import com.a.a.a.c.ai;
import com.a.a.a.c.e;

public class H {

    /** True when a changed path lies in, on or above the trunk; paths are relative to the path prefix. */
    public static boolean a(M entry, ai layout) {
        String trunk = layout.trunk.isEmpty() ? "" : layout.trunk + "/";
        for (e change : entry.b()) {
            String path = change.path.isEmpty() ? "" : change.path + "/";
            if (path.startsWith(trunk) || trunk.startsWith(path)) {
                return true;
            }
        }
        return false;
    }
}

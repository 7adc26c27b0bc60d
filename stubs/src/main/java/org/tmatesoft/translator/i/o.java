// Stand-in for the translation engine: a sync finished or failed, with the refs it touched.
package org.tmatesoft.translator.i;

import java.util.Collection;

public class o extends f {

    public o(Collection refs) {
        super(refs);
    }
}

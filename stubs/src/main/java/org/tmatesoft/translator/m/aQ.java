// Stand-in for the translation engine: whether a ref belongs to a provider.
package org.tmatesoft.translator.m;

import com.a.a.a.c.aT;
import com.a.a.a.d.U;

public class aQ {

    public static boolean a(aT provider, U ref) {
        return provider.covers(ref.a());
    }
}

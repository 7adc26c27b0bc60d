// Stand-in for the translation engine: a provider id, the ref namespaces a mirror owns.
package com.a.a.a.c;

public class aT {

    private final String[] prefixes;

    public aT(String... prefixes) {
        this.prefixes = prefixes;
    }

    public boolean covers(String ref) {
        for (String prefix : prefixes) {
            if (ref.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}

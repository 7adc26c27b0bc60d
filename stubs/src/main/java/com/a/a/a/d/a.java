// Stand-in for the translation engine: a branch binding "svn/path:refs/git/path".
package com.a.a.a.d;

import com.a.a.a.b.k;

import org.eclipse.jgit.lib.Repository;

public class a {

    private final String binding;

    public a(String binding) {
        this.binding = binding;
    }

    /**
     * Checks the binding and returns its SVN path without outer slashes. The ref side starts with "refs/",
     * and both sides hold the same number of '*', at most one.
     */
    public String d() {
        int colon = binding == null ? -1 : binding.lastIndexOf(':');
        if (colon >= 0) {
            String path = binding.substring(0, colon).replaceAll("^/+|/+$", "");
            String ref = binding.substring(colon + 1);
            long stars = ref.chars().filter(c -> c == '*').count();
            if (ref.startsWith("refs/") && stars < 2 && stars == path.chars().filter(c -> c == '*').count()
                    && Repository.isValidRefName(ref.replace('*', 'x'))) {
                return path;
            }
        }
        throw new k("Invalid binding '" + binding + "'");
    }
}

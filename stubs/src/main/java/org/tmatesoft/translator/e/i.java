// Stand-in for the translation engine: a ref delta, a ref with its old and new commit.
package org.tmatesoft.translator.e;

import com.a.a.a.d.N;
import com.a.a.a.d.U;

public class i {

    private final U ref;
    private final N from;
    private final N to;

    public i(U ref, N from, N to) {
        this.ref = ref;
        this.from = from;
        this.to = to;
    }

    public U a() {
        return ref;
    }

    public N b() {
        return from;
    }

    public N c() {
        return to;
    }

    /** The text form, "old new ref" as a Git hook reads it. */
    public String h() {
        return from + " " + to + " " + ref;
    }

    /** Parses the text form. */
    public static i b(String text) {
        String[] fields = text.split(" ", 3);
        return new i(U.b(fields[2]), N.b(fields[0]), N.b(fields[1]));
    }

    /** Whether a ref name is plain ASCII. */
    public static boolean c(String ref) {
        return ref.chars().allMatch(c -> c < 128);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof i && h().equals(((i) o).h());
    }

    @Override
    public int hashCode() {
        return h().hashCode();
    }

    @Override
    public String toString() {
        return h();
    }
}

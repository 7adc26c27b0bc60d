// Stand-in for the translation engine: a console with an output and an error stream.
package org.tmatesoft.translator.k;

import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.tmatesoft.translator.e.i;

public class n {

    private final PrintStream out;
    private final PrintStream err;

    public n(PrintStream out, PrintStream err) {
        this.out = out;
        this.err = err;
    }

    public void b(String format, Object... args) {
        out.println(args == null || args.length == 0 ? format : String.format(format, args));
    }

    public void e(String format, Object... args) {
        err.println(args == null || args.length == 0 ? format : String.format(format, args));
    }

    public void h() {
        out.flush();
        err.flush();
    }

    /** The message for ref deltas outside the refs the mirror owns. */
    public static String f(List deltas) {
        return "These refs are not mirrored to Subversion: "
                + ((List<i>) deltas).stream().map(delta -> delta.a().a()).collect(Collectors.joining(", "));
    }

    /** The message for ref names with non-ASCII characters. */
    public static String g(List refs) {
        return "Refs with non-ASCII characters in their names can not be pushed: " + String.join(", ", (List<String>) refs);
    }
}

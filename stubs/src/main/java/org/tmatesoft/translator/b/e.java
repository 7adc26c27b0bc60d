// Stand-in for the translation engine: escapes a template so that its text is written as comments.
package org.tmatesoft.translator.b;

import java.util.stream.Collectors;

public class e {

    /** Each line of the text as a comment line. */
    public static String a(String text) {
        return text.lines().map(line -> "# " + line + "\n").collect(Collectors.joining());
    }
}

// Stand-in for the translation engine: a section of a config file.
package org.tmatesoft.translator.b;

public class o {

    /** SVN location, layout and connection. */
    public static final o c = new o("svn");
    /** Credentials. */
    public static final o d = new o("auth");

    private final String name;

    private o(String name) {
        this.name = name;
    }

    public static o a(String name) {
        return new o(name);
    }

    public String a() {
        return name;
    }
}
